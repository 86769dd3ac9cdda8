/*
 * Supports a companion chat screen by keeping its state in many separate Compose MutableState
 * holders, each read or written through a one-line helper. loadCompanion gathers the active
 * persona, the companion session, its messages, the persona list, the AI target and the latest
 * reply's citations on the IO dispatcher and returns a CompanionData. applyData takes such a
 * CompanionData and writes it into the holders, resetting the fields the loader does not supply.
 * SafetyCard renders a fixed interception notice whose dismissal is left to the caller, and
 * fmtTokens shortens token counts for display.
 */
package com.quadabex.study.ui.pages

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import com.quadabex.study.ai.Brain
import com.quadabex.study.ai.Capability
import com.quadabex.study.companion.PersonaCard
import com.quadabex.study.data.ChatMessage
import com.quadabex.study.data.Repo
import com.quadabex.study.review.StudyCitation
import com.quadabex.study.ui.components.CardBox
import com.quadabex.study.ui.components.Hint
import com.quadabex.study.ui.components.TextLink
import com.quadabex.study.ui.theme.Dimens
import com.quadabex.study.ui.theme.TextSizes
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext

/**
 * Each helper in this group touches exactly one MutableState: readers return its current value,
 * and writers assign a new one. In Compose, that assignment is what schedules recomposition of
 * anything that read the state.
 */
fun readSessionId(state: MutableState<String?>): String? = state.value

fun readMessages(state: MutableState<List<ChatMessage>>): List<ChatMessage> = state.value

fun readPersona(state: MutableState<PersonaCard>): PersonaCard = state.value

private fun readPersonas(state: MutableState<List<PersonaCard>>): List<PersonaCard> = state.value

private fun readFlag1(state: MutableState<Boolean>): Boolean = state.value

fun writeFlag1(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readTokensTotal(state: MutableState<Int>): Int = state.value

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

private fun readDraftTitle(state: MutableState<String?>): String? = state.value

/**
 * The parameter is a non-null String, so this setter can store a session id but cannot clear the
 * holder back to null.
 */
private fun setSessionId(state: MutableState<String?>, value: String) { state.value = value }

private fun setMessages(state: MutableState<List<ChatMessage>>, value: List<ChatMessage>) { state.value = value }

private fun setPersona(state: MutableState<PersonaCard>, value: PersonaCard) { state.value = value }

private fun setPersonas(state: MutableState<List<PersonaCard>>, value: List<PersonaCard>) { state.value = value }

private fun setModelName(state: MutableState<String>, value: String) { state.value = value }

private fun setProviderName(state: MutableState<String>, value: String) { state.value = value }

private fun setSelectedIds(state: MutableState<Set<String>>, value: Set<String>) { state.value = value }

private fun setExtras(state: MutableState<Map<String, String>>, value: Map<String, String>) { state.value = value }

/**
 * A null value is accepted here and is how applyData clears a previous error.
 */
private fun setErrorText(state: MutableState<String?>, value: String?) { state.value = value }

private fun setNoticeText(state: MutableState<String?>, value: String?) { state.value = value }

private fun setInputText(state: MutableState<String>, value: String) { state.value = value }

private fun setCitations(state: MutableState<List<StudyCitation>>, value: List<StudyCitation>) { state.value = value }

private fun setPendingTurn(state: MutableState<PendingStudyTurn?>, value: PendingStudyTurn?) { state.value = value }

private fun setShownCitations(state: MutableState<List<StudyCitation>>, value: List<StudyCitation>) { state.value = value }

private fun setDraftTitle(state: MutableState<String?>, value: String?) { state.value = value }

/**
 * These internal accessors repeat the same single-value read or assign pattern with module-wide
 * visibility. The body does nothing beyond what the name of the state implies.
 */
internal fun isSending(state: MutableState<Boolean>): Boolean = state.value

internal fun isStudyBusy(state: MutableState<Boolean>): Boolean = state.value

internal fun readPendingStudy(state: MutableState<PendingStudyTurn?>): PendingStudyTurn? = state.value

internal fun setPendingStudy(state: MutableState<PendingStudyTurn?>, value: PendingStudyTurn?) { state.value = value }

internal fun readComposerCitations(state: MutableState<List<StudyCitation>>): List<StudyCitation> = state.value

internal fun setHiddenIds(state: MutableState<Set<String>>, value: Set<String>) { state.value = value }

internal fun setErrorCode(state: MutableState<String?>, value: String?) { state.value = value }

internal fun setLastCitations(state: MutableState<List<StudyCitation>>, value: List<StudyCitation>) { state.value = value }

internal fun setSending(state: MutableState<Boolean>, value: Boolean) { state.value = value }

internal fun setStreamText(state: MutableState<String>, value: String) { state.value = value }

internal fun setFailedSend(state: MutableState<Boolean>, value: Boolean) { state.value = value }

internal fun setStopped(state: MutableState<Boolean>, value: Boolean) { state.value = value }

internal fun setAutoFollow(state: MutableState<Boolean>, value: Boolean) { state.value = value }

internal fun setShowClearConfirm(state: MutableState<Boolean>, value: Boolean) { state.value = value }

internal fun setPendingToolStudy(state: MutableState<PendingToolStudy?>, value: PendingToolStudy?) { state.value = value }

internal fun setSelectedToolCitations(state: MutableState<Set<String>>, value: Set<String>) { state.value = value }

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

internal suspend fun loadCompanion(repo: Repo, brain: Brain): CompanionData {
    // All repository and brain lookups run on the IO dispatcher, and the built CompanionData is
    // returned to the caller's own context once they finish.
    return withContext(Dispatchers.IO) {
        val persona = repo.personas.active()
        // The session stub's id keys everything that follows: the full session lookup, the message
        // list and the citation lookup all use sessionStub.id.
        val sessionStub = repo.companionSession(persona.id)
        // When the repository has no full session for that id, the stub itself supplies
        // tokensTotal, safetyFlag and createdAt.
        val session = repo.session(sessionStub.id) ?: sessionStub
        // A null target means no model is available for the COMPANION capability. That makes hasAi
        // false, progressive false, and both modelName and providerName empty strings.
        val target = brain.target(Capability.COMPANION)
        val list = repo.messages(sessionStub.id)
        val personas = repo.personas.cards()
        val total = session.tokensTotal
        val flag = session.safetyFlag
        val time = session.createdAt
        val hasAi = target != null
        // Progressive output needs the provider's advanced settings to exist with both streamOn
        // and streamChar true. For example, streamOn true with streamChar false gives false, and a
        // provider without advanced settings also gives false.
        val progressive = target?.provider?.advanced?.let { cfg -> cfg.streamOn && cfg.streamChar } ?: false
        val modelName = target?.model ?: ""
        val providerName = target?.provider?.displayName ?: ""
        // Citations belong to the latest assistant reply, if any
        val lastAssistant = repo.messages(sessionStub.id).lastOrNull { message -> message.role == "assistant" }
        // Citations are fetched by the id of the last message whose role is "assistant". If the
        // session has no assistant message, the list is empty and no citation lookup happens.
        val citations = lastAssistant?.let { message -> repo.studyCitations(message.id) } ?: emptyList<StudyCitation>()
        // The result bundles the stub's id with the first message list read above, so callers see
        // the same ids the lookups used.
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
internal fun applyData(
    sessionId: MutableState<String?>,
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
    draftTitle: MutableState<String?>,
    data: CompanionData,
) {
    // This block copies CompanionData field by field into the matching holders. Each setter is a
    // plain assignment, so order only affects which readers are notified first.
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
    // State that CompanionData does not carry is reset from here on: busy ends false, the
    // selection and extras end empty, error and notice end null, the sheet is hidden and the input
    // box is cleared. A reload therefore discards any half-typed text.
    setBusy(busy, false)
    setSelectedIds(selectedIds, emptySet())
    setExtras(extras, emptyMap())
    setErrorText(errorText, null)
    setNoticeText(noticeText, null)
    setShowSheet(showSheet, false)
    setInputText(inputText, "")
    // Loaded citations go into refs, while newTurnRefs is emptied below. After applying, only the
    // stored latest reply has citations and no new turn does.
    setCitations(refs, data.citations)
    // Any pending study turn is dropped, so a turn left waiting before the reload is not resumed
    // by this function.
    setPendingTurn(pendingTurn, null)
    setShownCitations(newTurnRefs, emptyList())
    // Unlike errorText and noticeText, draftTitle ends non-null, set to an empty string.
    setDraftTitle(draftTitle, "")
}

// E1015 安全拦截卡片。
@Composable
internal fun SafetyCard(onDismiss: () -> Unit) {
    // The card holds no state of its own. It stacks an error-coloured heading, two explanatory
    // texts at smaller sizes, a hint and a link, and it stays visible until the caller stops
    // composing it.
    CardBox {
        Text("E1015 · 先不聊学习", color = MaterialTheme.colorScheme.error, fontSize = TextSizes.body, fontWeight = FontWeight.SemiBold)
        Text("听起来你现在很难受。我只是学习助手，帮不了这样的时刻。建议现在就找一个你信任的大人聊聊——家长、老师，或者学校的心理老师。", modifier = Modifier.padding(vertical = Dimens.S1), fontSize = TextSizes.aux)
        Text("可以找这些人聊聊：家长、班主任或任课老师、学校心理老师；也可以拨打当地心理援助热线，或 12355 青少年服务台。", fontSize = TextSizes.note)
        Hint("我不会追问细节，也不会做判断。")
        // The link only invokes onDismiss, so whether the card disappears depends on what the
        // caller does in that callback.
        TextLink(text = "我知道了", onClick = onDismiss)
    }
}

// 本地 token 估算（约 2 字符 1 token）。
private fun estimateTokens(messages: List<ChatMessage>): Int = messages.sumOf { it.content.length } / 2

/**
 * Counts of 1000 or more are divided by 1000.0 and shown with one decimal and a "k" suffix, using
 * Locale.CHINA for the separator. For example, 1234 gives "1.2k", 12500 gives "12.5k" and exactly
 * 1000 gives "1.0k". Anything below 1000, including negative values such as -5, is printed
 * unchanged.
 */
internal fun fmtTokens(n: Int): String = if (n >= 1000) String.format(Locale.CHINA, "%.1fk", n / 1000.0) else "$n"
