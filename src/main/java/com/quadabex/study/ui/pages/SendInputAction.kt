/*
 * Bundles the chat screen's shared state into a no-argument callback that sends the current
 * text-field contents through send. It passes the same state objects as ChipSendAction, in the
 * same order, but it does not check sending itself.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState
import com.quadabex.study.data.ChatMessage
import com.quadabex.study.data.ChatSession
import com.quadabex.study.data.Question

internal class SendInputAction(
    private val input: MutableState<String>,
    private val sending: MutableState<Boolean>,
    private val hasChatAi: MutableState<Boolean>,
    private val errorCode: MutableState<String?>,
    private val q: MutableState<Question?>,
    private val session: MutableState<ChatSession?>,
    private val pendingQuote: MutableState<String?>,
    private val messages: MutableState<List<ChatMessage>>,
    private val hiddenIds: MutableState<Set<String>>,
    private val lastUserText: MutableState<String>,
    private val chipsVisible: MutableState<Boolean>,
    private val streamText: MutableState<String>,
    private val failedSend: MutableState<Boolean>,
    private val stopped: MutableState<Boolean>,
    private val autoFollow: MutableState<Boolean>,
    private val preferredAnswer: MutableState<String>,
) : () -> Unit {
    /**
     * input.value is read at call time, not at construction, so the text sent is whatever was
     * typed last. The same input state object is also passed in.
     */
    override fun invoke() {
        send(
            sending,
            hasChatAi,
            errorCode,
            q,
            session,
            pendingQuote,
            messages,
            hiddenIds,
            lastUserText,
            input,
            chipsVisible,
            streamText,
            failedSend,
            stopped,
            autoFollow,
            preferredAnswer,
            input.value,
        )
    }
}
