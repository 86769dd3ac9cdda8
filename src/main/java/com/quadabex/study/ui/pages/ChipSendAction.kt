/*
 * Turns one suggestion chip's text and the chat screen's shared state into a no-argument callback.
 * When called, it copies the chip into input and hands everything to send, with the chip passed
 * explicitly as the text to send.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState
import com.quadabex.study.data.ChatMessage
import com.quadabex.study.data.ChatSession
import com.quadabex.study.data.Question

/** Sends a suggestion chip as a message unless a reply is already generating. */
internal class ChipSendAction(
    private val chip: String,
    private val sending: MutableState<Boolean>,
    private val input: MutableState<String>,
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
    override fun invoke() {
        // While a reply is generating, a tap leaves input and every other state untouched.
        if (sending.value) return
        // Writing the chip into input keeps the text field in step with what is sent. send still
        // gets the chip directly as its last argument.
        input.value = chip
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
            chip,
        )
    }
}
