/*
 * Sends a held-back study turn after the user confirms it. The live session, persona and status
 * states are passed to executeTurn so that it can update them. The history, outgoing text, user
 * text, quote and persona override come from the pending snapshot.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState
import com.quadabex.study.companion.PersonaCard
import com.quadabex.study.review.StudyCitation

/** 二次确认后发送被挂起的这一轮；只带出仍被勾选的引用。 */
internal class P30SendPendingTurnAction(
    private val pending: PendingStudyTurn,
    private val pendingStudyState: MutableState<PendingStudyTurn?>,
    private val sessionIdState: MutableState<String?>,
    private val composerCitationsState: MutableState<List<StudyCitation>>,
    private val selectedCitationsState: MutableState<Set<String>>,
    private val personaState: MutableState<PersonaCard>,
    private val lastCitationsState: MutableState<List<StudyCitation>>,
    private val sendingState: MutableState<Boolean>,
    private val streamTextState: MutableState<String>,
    private val errorCodeState: MutableState<String?>,
    private val failedSendState: MutableState<Boolean>,
    private val stoppedState: MutableState<Boolean>,
    private val autoFollowState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // This is cleared before the session check, so the confirmation closes even when nothing
        // is sent.
        pendingStudyState.value = null
        // If the session id has changed since the turn was held, the turn is dropped and no error
        // state is set.
        if (pending.sessionId == sessionIdState.value) {
            // The composer's citations are used up by this send, so they are cleared before the
            // turn starts.
            composerCitationsState.value = emptyList()
            // With pending citations A, B and C and only B ticked at confirm time, the turn
            // carries just [B], in pending order.
            executeTurn(
                persona = personaState,
                sessionId = sessionIdState,
                lastCitations = lastCitationsState,
                sending = sendingState,
                streamText = streamTextState,
                errorCode = errorCodeState,
                failedSend = failedSendState,
                stopped = stoppedState,
                autoFollow = autoFollowState,
                history = pending.history,
                outgoing = pending.outgoing,
                newUserText = pending.newUserText,
                quote = pending.quote,
                citations = pending.citations.filter { it.question.id in selectedCitationsState.value },
                personaOverride = pending.persona
            )
        }
    }
}
