/*
 * Callback that opens help on the "text" topic through p22OpenHelp.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

// 打开 "text" 帮助主题
private class OpenTextHelp(
    private val helpTopic: MutableState<String>,
) : () -> Unit {
    override fun invoke() { p22OpenHelp(helpTopic, "text") }
}
