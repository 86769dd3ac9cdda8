/*
 * Wraps a retry of the last question as a no-argument callback that ChatBubble can hold. It stores
 * the page's MutableState cells rather than their values, so p10ChatScreenRetryLast gets the live
 * cells when the retry is clicked. The argument order must match that function's parameters.
 * Several of them share the type MutableState<Boolean> or MutableState<String>, so a swapped pair
 * would still compile.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState
import com.quadabex.study.data.ChatMessage
import com.quadabex.study.data.ChatSession
import com.quadabex.study.data.Question

/** 失败气泡的重试操作：重发上一条提问 */
internal class P10ChatRetryAction(
    private val sending: MutableState<Boolean>,
    private val hasChatAi: MutableState<Boolean>,
    private val errorCode: MutableState<String?>,
    private val messages: MutableState<List<ChatMessage>>,
    private val hiddenIds: MutableState<Set<String>>,
    private val lastUserText: MutableState<String>,
    private val q: MutableState<Question?>,
    private val session: MutableState<ChatSession?>,
    private val pendingQuote: MutableState<String?>,
    private val input: MutableState<String>,
    private val chipsVisible: MutableState<Boolean>,
    private val streamText: MutableState<String>,
    private val failedSend: MutableState<Boolean>,
    private val stopped: MutableState<Boolean>,
    private val autoFollow: MutableState<Boolean>,
    private val preferredAnswer: MutableState<String>,
    private val quoteByMessage: MutableState<Map<String, String>>,
) : () -> Unit {
    override fun invoke() { p10ChatScreenRetryLast(
        sending,
        hasChatAi,
        errorCode,
        messages,
        hiddenIds,
        lastUserText,
        q,
        session,
        pendingQuote,
        input,
        chipsVisible,
        streamText,
        failedSend,
        stopped,
        autoFollow,
        preferredAnswer,
        quoteByMessage,
    ) }
}
