package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState
import com.quadabex.study.app
import com.quadabex.study.ai.AiMessage
import com.quadabex.study.ai.Brain
import com.quadabex.study.ai.Prompts
import com.quadabex.study.companion.PersonaCard
import com.quadabex.study.data.ChatMessage
import com.quadabex.study.data.Repo
import com.quadabex.study.review.StudyCitation
import com.quadabex.study.ui.components.ChatStreamPacer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Clears the companion history and reloads the page state, unless a turn is running or waiting.
internal fun clearAll(
    scope: CoroutineScope,
    sendingState: MutableState<Boolean>,
    studyBusyState: MutableState<Boolean>,
    pendingStudyState: MutableState<PendingStudyTurn?>,
    loadingState: MutableState<Boolean>,
    errorCodeState: MutableState<String?>,
    repo: Repo,
    brain: Brain,
    sessionIdState: MutableState<String?>,
    messagesState: MutableState<List<ChatMessage>>,
    personaState: MutableState<PersonaCard>,
    personasState: MutableState<List<PersonaCard>>,
    tokensTotalState: MutableState<Int>,
    safetyFlagState: MutableState<Boolean>,
    sessionCreatedAtState: MutableState<Long>,
    hasCompanionAiState: MutableState<Boolean>,
    progressiveStreamState: MutableState<Boolean>,
    modelNameState: MutableState<String>,
    providerNameState: MutableState<String>,
    safetyDismissedState: MutableState<Boolean>,
    hiddenIdsState: MutableState<Set<String>>,
    quoteByMessageState: MutableState<Map<String, String>>,
    pendingQuoteState: MutableState<String?>,
    failedSendState: MutableState<Boolean>,
    streamTextState: MutableState<String>,
    lastCitationsState: MutableState<List<StudyCitation>>,
    composerCitationsState: MutableState<List<StudyCitation>>,
    studyNoticeState: MutableState<String?>,
) {
    // Clearing is refused while a turn could still write into the history it would wipe.
    if (isSending(sendingState) || isStudyBusy(studyBusyState) || readPendingStudy(pendingStudyState) != null) return
    scope.launch {
        setLoading(loadingState, true)
        setErrorCode(errorCodeState, null)
        withContext(Dispatchers.IO) {
            repo.clearCompanion()
        }
        // The reload runs only after the clear has finished on the IO dispatcher, so the page
        // shows the emptied store.
        val data = loadCompanion(repo, brain)
        applyData(
            sessionIdState, messagesState, personaState, personasState, tokensTotalState, safetyFlagState,
            sessionCreatedAtState, hasCompanionAiState, progressiveStreamState, modelNameState, providerNameState,
            safetyDismissedState, hiddenIdsState, quoteByMessageState, pendingQuoteState, errorCodeState,
            failedSendState, streamTextState, lastCitationsState, pendingStudyState, composerCitationsState,
            studyNoticeState, data,
        )
        // Loading is switched off only after applyData, so the page never shows loaded with stale
        // data.
        setLoading(loadingState, false)
    }
}

internal fun readPacer(state: MutableState<ChatStreamPacer?>): ChatStreamPacer? {
    return state.value
}

private fun readDraft(state: MutableState<String?>): String? {
    return state.value
}

private fun readPendingQuote(state: MutableState<String?>): String? {
    return state.value
}

// Resets the turn state and hands the message to the companion AI.
internal fun executeTurn(
    personaState: MutableState<PersonaCard>,
    sessionIdState: MutableState<String?>,
    lastCitationsState: MutableState<List<StudyCitation>>,
    sendingState: MutableState<Boolean>,
    streamTextState: MutableState<String>,
    errorCodeState: MutableState<String?>,
    failedSendState: MutableState<Boolean>,
    safetyDismissedState: MutableState<Boolean>,
    turnActiveState: MutableState<Boolean>,
    history: List<AiMessage>,
    text: String,
    topic: String,
    quote: String,
    citations: List<StudyCitation> = emptyList(),
    card: PersonaCard = readPersona(personaState),
) {
    // With no session, nothing is reset and the companion is not called, so the previous turn's
    // state stays on screen.
    val sessionId = readSessionId(sessionIdState) ?: return
    // Stale stream text, errors, citations and the safety dismissal are reset before the call, so
    // none of them carry into this turn.
    setLastCitations(lastCitationsState, emptyList())
    setSending(sendingState, true)
    setStreamText(streamTextState, "")
    setErrorCode(errorCodeState, null)
    setFailedSend(failedSendState, false)
    setSafetyDismissed(safetyDismissedState, false)
    setTurnActive(turnActiveState, true)
    app.userAi.companion(sessionId, history, text, topic, citations, quote, card)
}

private fun launchTurn(
    personaState: MutableState<PersonaCard>,
    sendingState: MutableState<Boolean>,
    studyBusyState: MutableState<Boolean>,
    pendingStudyState: MutableState<PendingStudyTurn?>,
    sessionIdState: MutableState<String?>,
    lastCitationsState: MutableState<List<StudyCitation>>,
    streamTextState: MutableState<String>,
    errorCodeState: MutableState<String?>,
    failedSendState: MutableState<Boolean>,
    safetyDismissedState: MutableState<Boolean>,
    turnActiveState: MutableState<Boolean>,
    composerCitationsState: MutableState<List<StudyCitation>>,
    hiddenIdsState: MutableState<Set<String>>,
    history: List<AiMessage>,
    text: String,
    topic: String,
    quote: String,
    card: PersonaCard = readPersona(personaState),
) {
    // The same busy check as clearAll, so a turn is never started while one is streaming, busy
    // with study work or parked as a pending study turn.
    if (isSending(sendingState) || isStudyBusy(studyBusyState) || readPendingStudy(pendingStudyState) != null) return
    // High-risk messages are sent right away, without attached study citations.
    if (Prompts.riskOf(text) == Prompts.Risk.L3) {
        // No citations argument is passed, so the turn goes out with an empty list, and pending
        // study and hidden ids are left as they were.
        executeTurn(
            personaState, sessionIdState, lastCitationsState, sendingState, streamTextState, errorCodeState,
            failedSendState, safetyDismissedState, turnActiveState, history, text, topic, quote, card = card,
        )
        return
    }
    // The session is checked before parking the turn because PendingStudyTurn stores the session
    // id; with no session, no state is changed.
    val sessionId = readSessionId(sessionIdState) ?: return
    if (readComposerCitations(composerCitationsState).isNotEmpty()) {
        // Cited questions are hidden and the turn waits as a pending study turn.
        setHiddenIds(hiddenIdsState, readComposerCitations(composerCitationsState).map { it.question.id }.toSet())
        setPendingStudy(
            pendingStudyState,
            PendingStudyTurn(history, text, topic, quote, sessionId, readComposerCitations(composerCitationsState), card),
        )
    } else {
        executeTurn(
            personaState, sessionIdState, lastCitationsState, sendingState, streamTextState, errorCodeState,
            failedSendState, safetyDismissedState, turnActiveState, history, text, topic, quote, card = card,
        )
    }
}
