package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState
import com.quadabex.study.ai.Brain
import com.quadabex.study.ai.Capability
import com.quadabex.study.companion.PersonaCard
import com.quadabex.study.data.ChatMessage
import com.quadabex.study.data.Repo
import com.quadabex.study.review.StudyCitation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext

/**
 * Each helper reads or writes exactly one MutableState value. A read during composition subscribes
 * the caller to later writes of that state.
 */
fun readSessionId(state: MutableState<String>): String = state.value

fun readMessages(state: MutableState<List<ChatMessage>>): List<ChatMessage> = state.value

fun readPersona(state: MutableState<PersonaCard>): PersonaCard = state.value

private fun readPersonas(state: MutableState<List<PersonaCard>>): List<PersonaCard> = state.value

private fun readFlag1(state: MutableState<Boolean>): Boolean = state.value

fun writeFlag1(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readTokensTotal(state: MutableState<Int>): Int = state.value

/**
 * The total is stored as given, with no clamping. Zero or negative values pass through unchanged.
 */
private fun setTokensTotal(state: MutableState<Int>, tokens: Int) {
    state.value = tokens
}

fun readFlag2(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag2(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun readHasAi(state: MutableState<Boolean>): Boolean = state.value

private fun setHasAi(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readModelName(state: MutableState<String>): String = state.value

private fun readProviderName(state: MutableState<String>): String = state.value

private fun readCreatedAt(state: MutableState<Long>): Long = state.value

private fun setCreatedAt(state: MutableState<Long>, time: Long) {
    state.value = time
}

fun readText1(state: MutableState<String>): String = state.value

fun readFlag3(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag3(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun readInputText(state: MutableState<String>): String = state.value

fun readProgressive(state: MutableState<Boolean>): Boolean = state.value

private fun setProgressive(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun readJob(state: MutableState<Job?>): Job? = state.value

private fun readFlag4(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag4(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun readNoticeText(state: MutableState<String?>): String? = state.value

fun readShowSheet(state: MutableState<Boolean>): Boolean = state.value

private fun setShowSheet(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readText2(state: MutableState<String>): String = state.value

private fun readErrorText(state: MutableState<String?>): String? = state.value

fun readExtras(state: MutableState<Map<String, String>>): Map<String, String> = state.value

private fun readSelectedIds(state: MutableState<Set<String>>): Set<String> = state.value

private fun readFlag5(state: MutableState<Boolean>): Boolean = state.value

fun writeFlag5(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readMessage(state: MutableState<ChatMessage?>): ChatMessage? = state.value

fun readSafetyFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setSafetyFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun readBusy(state: MutableState<Boolean>): Boolean = state.value

fun setBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readPendingTurn(state: MutableState<PendingStudyTurn?>): PendingStudyTurn? = state.value

private fun readPendingToolStudy(state: MutableState<PendingToolStudy?>): PendingToolStudy? = state.value

fun readIds1(state: MutableState<Set<String>>): Set<String> = state.value

fun readIds2(state: MutableState<Set<String>>): Set<String> = state.value

fun readCitations(state: MutableState<List<StudyCitation>>): List<StudyCitation> = state.value

fun readFlag6(state: MutableState<Boolean>): Boolean = state.value

fun writeFlag6(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlag7(state: MutableState<Boolean>): Boolean = state.value

fun writeFlag7(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun readText3(state: MutableState<String>): String = state.value

fun readCitations2(state: MutableState<List<StudyCitation>>): List<StudyCitation> = state.value

fun readIds3(state: MutableState<Set<String>>): Set<String> = state.value

private fun readShownCitations(state: MutableState<List<StudyCitation>>): List<StudyCitation> = state.value

private fun readFlag8(state: MutableState<Boolean>): Boolean = state.value

fun writeFlag8(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun readIds4(state: MutableState<Set<String>>): Set<String> = state.value

private fun readDraftTitle(state: MutableState<String>): String = state.value

private fun readFlag9(state: MutableState<Boolean>): Boolean = state.value

fun writeFlag9(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlag10(state: MutableState<Boolean>): Boolean = state.value

fun writeFlag10(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun readFlag11(state: MutableState<Boolean>): Boolean = state.value

fun writeFlag11(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlag12(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag12(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun readCount(state: MutableState<Int?>): Int? = state.value

private fun readFlag13(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag13(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlag14(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag14(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private suspend fun loadCompanion(repo: Repo, brain: Brain): CompanionData {
    // All repository and brain lookups run on the IO dispatcher. The caller can be on the main
    // thread and still get one consistent snapshot back.
    return withContext(Dispatchers.IO) {
        // The active persona decides which companion session is opened, so switching personas
        // loads a different session.
        val persona = repo.personas.active()
        val sessionStub = repo.companionSession(persona.id)
        // The stored session can be absent, so the stub from companionSession stands in. Token
        // total, safety flag and creation time then come from the stub.
        val session = repo.session(sessionStub.id) ?: sessionStub
        val target = brain.target(Capability.COMPANION)
        // Messages are keyed by the stub's id, not by the looked-up session. That keeps them tied
        // to the same id that is stored as sessionId.
        val list = repo.messages(sessionStub.id)
        val personas = repo.personas.cards()
        val total = session.tokensTotal
        val flag = session.safetyFlag
        val time = session.createdAt
        // AI is available only when a COMPANION target resolves. With no target, the model and
        // provider names fall back to empty strings.
        val hasAi = target != null
        // Streaming is on only when the provider's advanced config has both streamOn and
        // streamChar set. A missing target, provider or advanced config gives false.
        val progressive = target?.provider?.advanced?.let { cfg -> cfg.streamOn && cfg.streamChar } ?: false
        val modelName = target?.model ?: ""
        val providerName = target?.provider?.displayName ?: ""
        // Citations belong to the latest assistant reply, if any
        val lastAssistant = repo.messages(sessionStub.id).lastOrNull { message -> message.role == "assistant" }
        // This is an empty list when the session has no assistant message yet. It is never null.
        val citations = lastAssistant?.let { message -> repo.studyCitations(message.id) } ?: emptyList<StudyCitation>()
        CompanionData(
            sessionId = sessionStub.id,
            messages = list,
            persona = persona,
            personas = personas,
            tokensTotal = total,
            safetyFlag = flag,
            createdAt = time,
            hasAi = hasAi,
            progressive = progressive,
            modelName = modelName,
            providerName = providerName,
            citations = citations
        )
    }
}

// Copies loaded data into the screen state and resets the transient UI state
private fun applyData(
    sessionId: MutableState<String>,
    messages: MutableState<List<ChatMessage>>,
    persona: MutableState<PersonaCard>,
    personas: MutableState<List<PersonaCard>>,
    tokensTotal: MutableState<Int>,
    safetyFlag: MutableState<Boolean>,
    createdAt: MutableState<Long>,
    hasAi: MutableState<Boolean>,
    progressive: MutableState<Boolean>,
    modelName: MutableState<String>,
    providerName: MutableState<String>,
    busy: MutableState<Boolean>,
    selectedIds: MutableState<Set<String>>,
    extras: MutableState<Map<String, String>>,
    errorText: MutableState<String?>,
    noticeText: MutableState<String?>,
    showSheet: MutableState<Boolean>,
    inputText: MutableState<String>,
    refs: MutableState<List<StudyCitation>>,
    pendingTurn: MutableState<PendingStudyTurn?>,
    newTurnRefs: MutableState<List<StudyCitation>>,
    draftTitle: MutableState<String>,
    data: CompanionData,
) {
    setSessionId(sessionId, data.sessionId)
    setMessages(messages, data.messages)
    setPersona(persona, data.persona)
    setPersonas(personas, data.personas)
    setTokensTotal(tokensTotal, data.tokensTotal)
    setSafetyFlag(safetyFlag, data.safetyFlag)
    setCreatedAt(createdAt, data.createdAt)
    setHasAi(hasAi, data.hasAi)
    setProgressive(progressive, data.progressive)
    setModelName(modelName, data.modelName)
    setProviderName(providerName, data.providerName)
    // Busy is forced off after every load. Otherwise a reload during a request could leave the
    // input locked.
    setBusy(busy, false)
    // Selection, extras, messages, sheet, input and draft title are reset on each load. They only
    // make sense for the session that was showing before.
    setSelectedIds(selectedIds, emptySet())
    setExtras(extras, emptyMap())
    setErrorText(errorText, null)
    setNoticeText(noticeText, null)
    setShowSheet(showSheet, false)
    setInputText(inputText, "")
    // Stored citations of the last reply are restored. The citations shown for a new turn are
    // cleared further down, so a reload never shows stale turn citations.
    setCitations(refs, data.citations)
    // Clearing the pending turn drops any turn that was in flight before the reload. This goes
    // together with resetting busy to false.
    setPendingTurn(pendingTurn, null)
    setShownCitations(newTurnRefs, emptyList())
    setDraftTitle(draftTitle, "")
}
