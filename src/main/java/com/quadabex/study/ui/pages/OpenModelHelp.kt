/*
 * Callback that opens help on the "model" topic through p22OpenHelp.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

// 打开 "model" 帮助主题
private class OpenModelHelp(
    private val helpTopic: MutableState<String>,
) : () -> Unit {
    override fun invoke() { p22OpenHelp(helpTopic, "model") }
}
