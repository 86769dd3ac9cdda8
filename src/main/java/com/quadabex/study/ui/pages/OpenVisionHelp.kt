/*
 * Callback that opens help on the "vision" topic through p22OpenHelp.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

// 打开 "vision" 帮助主题
private class OpenVisionHelp(
    private val helpTopic: MutableState<String>,
) : () -> Unit {
    override fun invoke() { p22OpenHelp(helpTopic, "vision") }
}
