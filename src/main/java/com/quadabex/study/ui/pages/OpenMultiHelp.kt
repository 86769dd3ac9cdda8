/*
 * Callback that opens help on the "multi" topic through p22OpenHelp.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

// 打开 "multi" 帮助主题
private class OpenMultiHelp(
    private val helpTopic: MutableState<String>,
) : () -> Unit {
    override fun invoke() { p22OpenHelp(helpTopic, "multi") }
}
