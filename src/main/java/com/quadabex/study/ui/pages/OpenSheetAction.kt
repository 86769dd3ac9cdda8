/*
 * Click action that puts its message into sheetFor, replacing any message already held. Readers of
 * sheetFor pick up the change when they next recompose.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

import com.quadabex.study.data.ChatMessage

private class OpenSheetAction(
    private val msg: ChatMessage,
    private val sheetFor: MutableState<ChatMessage?>,
) : Function0<Unit> {
    override fun invoke() {
        sheetFor.value = msg
    }
}
