/*
 * Builds the chat page's lazy list rows from state holders given at construction, for use as the
 * content lambda of a LazyList scope. On each call it emits, in order, a streaming reply row while
 * sending, a failure row after an unsent request, the visible messages newest first with optional
 * time dividers, an empty-state row and a compressed-history notice. Most holders are only passed
 * on to the failure row, and tapping a bubble writes that message into sheetFor.
 */
package com.quadabex.study.ui.pages

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController

import com.quadabex.study.ai.AiTaskSnapshot
import com.quadabex.study.data.ChatMessage
import com.quadabex.study.data.ChatSession
import com.quadabex.study.data.Question
import com.quadabex.study.ui.components.ChatBubble
import com.quadabex.study.ui.components.ChatStyle
import com.quadabex.study.ui.components.ChatTimeDivider
import com.quadabex.study.ui.components.chatNeedsTimeDivider
import com.quadabex.study.ui.components.chatTimeText

internal class ChatLazyListContent(
    private val visibleMessages: List<ChatMessage>,
    private val sending: MutableState<Boolean>,
    private val streamText: MutableState<String>,
    private val failedSend: MutableState<Boolean>,
    private val errorCode: MutableState<String?>,
    private val chatTask: AiTaskSnapshot?,
    private val hasChatAi: MutableState<Boolean>,
    private val messages: MutableState<List<ChatMessage>>,
    private val hiddenIds: MutableState<Set<String>>,
    private val lastUserText: MutableState<String>,
    private val q: MutableState<Question?>,
    private val session: MutableState<ChatSession?>,
    private val pendingQuote: MutableState<String?>,
    private val input: MutableState<String>,
    private val chipsVisible: MutableState<Boolean>,
    private val stopped: MutableState<Boolean>,
    private val autoFollow: MutableState<Boolean>,
    private val preferredAnswer: MutableState<String>,
    private val quoteByMessage: MutableState<Map<String, String>>,
    private val nav: NavHostController,
    private val chatStyle: ChatStyle,
    private val sheetFor: MutableState<ChatMessage?>
) : Function1<LazyListScope, Unit> {
    /**
     * Reads every state value fresh on each call, so the rows shown follow the current state.
     */
    override fun invoke(listScope: LazyListScope) {
        with(listScope) {
            if (sending.value) {
                item(key = "stream") { ChatStreamItem(streamText) }
            }
            // Requires sending to be false, so the failure row and the stream row never appear
            // together.
            if (failedSend.value && errorCode.value != null && !sending.value) {
                item(key = "failed") {
                    ChatFailedItem(chatTask = chatTask, errorCode = errorCode, sending = sending, hasChatAi = hasChatAi, messages = messages, hiddenIds = hiddenIds, lastUserText = lastUserText, q = q, session = session, pendingQuote = pendingQuote, input = input, chipsVisible = chipsVisible, streamText = streamText, failedSend = failedSend, stopped = stopped, autoFollow = autoFollow, preferredAnswer = preferredAnswer, quoteByMessage = quoteByMessage, nav = nav)
                }
            }
            // Keys are message ids, which must be unique and must differ from the fixed keys of
            // the other rows, because lazy list keys may not repeat.
            itemsIndexed(visibleMessages.asReversed(), key = { _, message -> message.id }) { index, message ->
                // Position of this message in chronological order
                val idx = visibleMessages.size - 1 - index
                // Example: with three messages, reversed index 0 gives idx 2 and prev is
                // visibleMessages[1], while the oldest message gets a null prev.
                val prev = if (idx > 0) visibleMessages[idx - 1] else null
                Column {
                    // The divider compares this message's time with the message before it in time
                    // order, not with the row drawn next to it.
                    if (chatStyle.showTime && chatNeedsTimeDivider(prev?.createdAt, message.createdAt)) {
                        ChatTimeDivider(chatTimeText(message.createdAt))
                    }
                    val isUser = message.role == "user"
                    // The tap lambda is remembered per message and rebuilt only when that message
                    // changes.
                    ChatBubble(message.content, isUser, if (isUser) "我" else "AI", null, quoteByMessage.value[message.id], false, false, remember(message) {
                        { sheetFor.value = message }
                    })
                }
            }
            if (visibleMessages.isEmpty() && !sending.value) {
                item(key = "empty") { ChatEmptyItem() }
            }
            // Counts the full message list, so hidden messages also count toward the limit of 20.
            if (messages.value.size > 20) {
                item(key = "compressed") { ChatCompressedItem() }
            }
        }
    }
}
