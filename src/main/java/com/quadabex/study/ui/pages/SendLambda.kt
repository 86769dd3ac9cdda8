/*
 * Send handler for the chat page: it keeps the page's shared state holders and the context, then
 * hands them all to sendText when invoked. It keeps no state of its own, and every holder is read
 * through its MutableState at call time. A single instance, created once and invoked many times,
 * therefore always acts on the current input, messages, citations and flags rather than on values
 * captured when it was built.
 */
package com.quadabex.study.ui.pages

import android.content.Context
import androidx.compose.runtime.MutableState
import com.quadabex.study.companion.PersonaCard
import com.quadabex.study.data.ChatMessage
import com.quadabex.study.review.StudyCitation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Field order differs from sendText's parameter order: input is the first field here but only the
 * fifth argument there, so match arguments by name when adding or reordering state.
 */
internal class SendLambda(
    private val input: MutableState<String>,
    private val sending: MutableState<Boolean>,
    private val retrievalBusy: MutableState<Boolean>,
    private val pendingStudy: MutableState<PendingStudyTurn?>,
    private val debugFakeArmed: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val streamText: MutableState<String>,
    private val errorCode: MutableState<String?>,
    private val failedSend: MutableState<Boolean>,
    private val stopped: MutableState<Boolean>,
    private val autoFollow: MutableState<Boolean>,
    private val context: Context,
    private val sendJob: MutableState<Job?>,
    private val hasCompanionAi: MutableState<Boolean>,
    private val sessionId: MutableState<String?>,
    private val pendingQuote: MutableState<String?>,
    private val messages: MutableState<List<ChatMessage>>,
    private val hiddenIds: MutableState<Set<String>>,
    private val lastUserText: MutableState<String>,
    private val persona: MutableState<PersonaCard>,
    private val lastCitations: MutableState<List<StudyCitation>>,
    private val composerCitations: MutableState<List<StudyCitation>>,
    private val selectedCitations: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        // input.value is read here, at tap time, and passed last as the text to send alongside the
        // input holder itself, so a send uses exactly what the composer shows at that moment.
        sendText(
            sending,
            retrievalBusy,
            pendingStudy,
            debugFakeArmed,
            input,
            scope,
            streamText,
            errorCode,
            failedSend,
            stopped,
            autoFollow,
            context,
            sendJob,
            hasCompanionAi,
            sessionId,
            pendingQuote,
            messages,
            hiddenIds,
            lastUserText,
            persona,
            lastCitations,
            composerCitations,
            selectedCitations,
            input.value,
        )
    }
}
