/*
 * Stores this message in sheetFor, the shared state that records which message's bottom menu is
 * open.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState
import com.quadabex.study.data.ChatMessage

/** 打开该条消息的底部菜单 */
internal class P10ChatSheetOpenAction(
    private val msg: ChatMessage,
    private val sheetFor: MutableState<ChatMessage?>,
) : () -> Unit {
    override fun invoke() { sheetFor.value = msg }
}
