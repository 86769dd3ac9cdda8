/*
 * Renders the chat bubble for an AI reply that did not finish. Its text is the task's non-blank
 * detail, or a fallback notice carrying the current error code. The retry action passes the task
 * and every shared state holder to retryLast. The other action navigates to the error-codes route.
 * All state arrives as MutableState holders owned by the calling page, so reads and writes are
 * shared with that page.
 */
package com.quadabex.study.ui.pages

import android.content.Context

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController

import com.quadabex.study.ai.AiTaskSnapshot
import com.quadabex.study.companion.PersonaCard
import com.quadabex.study.data.ChatMessage
import com.quadabex.study.nav.R
import com.quadabex.study.review.StudyCitation
import com.quadabex.study.ui.components.ChatBubble

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class CompanionTaskBubbleItem(
    private val chatTask: AiTaskSnapshot?,
    private val errorCode: MutableState<String?>,
    private val sending: MutableState<Boolean>,
    private val hasCompanionAi: MutableState<Boolean>,
    private val messages: MutableState<List<ChatMessage>>,
    private val hiddenIds: MutableState<Set<String>>,
    private val lastUserText: MutableState<String>,
    private val retrievalBusy: MutableState<Boolean>,
    private val pendingStudy: MutableState<PendingStudyTurn?>,
    private val debugFakeArmed: MutableState<Boolean>,
    private val input: MutableState<String>,
    private val scope: CoroutineScope,
    private val streamText: MutableState<String>,
    private val failedSend: MutableState<Boolean>,
    private val stopped: MutableState<Boolean>,
    private val autoFollow: MutableState<Boolean>,
    private val context: Context,
    private val sendJob: MutableState<Job?>,
    private val sessionId: MutableState<String?>,
    private val pendingQuote: MutableState<String?>,
    private val persona: MutableState<PersonaCard>,
    private val lastCitations: MutableState<List<StudyCitation>>,
    private val composerCitations: MutableState<List<StudyCitation>>,
    private val selectedCitations: MutableState<Set<String>>,
    private val quoteByMessage: MutableState<Map<String, String>>,
    private val nav: NavHostController,
) {
    /**
     * Reads errorCode.value while composing, so a change to the code recomposes the bubble. A
     * blank detail falls back too, and a null code shows up as "null" inside the notice.
     */
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // Falls back to a generic notice when the task carries no usable detail
        val detail = chatTask?.detail?.takeIf { it.isNotBlank() }
            ?: "回复未完成，已保留接收内容，可重试（${errorCode.value}）"
        // Arguments are positional: the first lambda does nothing, the second retries and the
        // third opens the error-code page.
        ChatBubble(
            detail,
            false,
            "AI",
            null,
            null,
            false,
            true,
            {},
            {
                // Gets the holders themselves, not their values, so the retry sees whatever the
                // state holds at tap time. chatTask is the exception: it is fixed when the item is
                // built.
                retryLast(
                    chatTask,
                    sending,
                    hasCompanionAi,
                    errorCode,
                    messages,
                    hiddenIds,
                    lastUserText,
                    retrievalBusy,
                    pendingStudy,
                    debugFakeArmed,
                    input,
                    scope,
                    streamText,
                    failedSend,
                    stopped,
                    autoFollow,
                    context,
                    sendJob,
                    sessionId,
                    pendingQuote,
                    persona,
                    lastCitations,
                    composerCitations,
                    selectedCitations,
                    quoteByMessage,
                )
            },
            {
                // The code is read at click time, and a null code is sent as an empty route
                // argument.
                nav.navigate(R.errorCodes(errorCode.value ?: ""))
            },
        )
    }
}
