/*
 * Runs the companion chat page and carries each turn from the composer to the AI task and back.
 * The screen composable keeps all page state in remembered MutableState holders and passes them by
 * reference to the top-level functions below, which change them directly. sendText trims and clips
 * the input, builds history from finished visible messages and calls launchTurn. launchTurn either
 * parks the turn as a PendingStudyTurn until the citation card confirms it, or calls executeTurn
 * to start the companion request. The reply streams back through the session's "chat:<id>" task,
 * which the screen watches; at the end it reloads the stored messages, and retryLast, regenerate
 * and the debug helpers reuse the same path.
 */
package com.quadabex.study.ui.pages

import android.content.Context
import android.util.Log
import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavHostController
import com.quadabex.study.ai.AiMessage
import com.quadabex.study.ai.AiTaskState
import com.quadabex.study.ai.Brain
import com.quadabex.study.ai.Prompts
import com.quadabex.study.app
import com.quadabex.study.companion.PersonaCard
import com.quadabex.study.data.ChatMessage
import com.quadabex.study.data.Repo
import com.quadabex.study.nav.R
import com.quadabex.study.review.StudyCitation
import com.quadabex.study.ui.components.CardBox
import com.quadabex.study.ui.components.ChatBubble
import com.quadabex.study.ui.components.ChatStreamPacer
import com.quadabex.study.ui.components.Hint
import com.quadabex.study.ui.components.LoadingBlock
import com.quadabex.study.ui.components.PageScaffold
import com.quadabex.study.ui.components.PersonaDialog
import com.quadabex.study.ui.components.StemText
import com.quadabex.study.ui.components.rememberAiTask
import com.quadabex.study.ui.theme.Dimens
import com.quadabex.study.ui.theme.TextSizes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Every holder here survives recomposition but not leaving the composition. The helpers change
 * them in place rather than returning values, so most page logic is a chain of writes to these
 * objects. loading starts true so the loading block shows until the first LaunchedEffect has
 * applied data.
 */
@Composable
@OptIn(ExperimentalMaterial3Api::class)
fun P30CompanionScreen(nav: NavHostController, repo: Repo, brain: Brain, jumpToFeedbackMode: Boolean = false, jumpToSessionId: String? = null, onJumpConsumed: () -> Unit = {}) {
    // Holds a default PersonaCard until loaded data replaces it; the title, bubble labels and
    // every turn's persona come from here.
    val persona = remember { mutableStateOf(PersonaCard()) }
    val sessionId = remember { mutableStateOf<String?>(null) }
    val messages = remember { mutableStateOf<List<ChatMessage>>(emptyList()) }
    val personas = remember { mutableStateOf<List<PersonaCard>>(emptyList()) }
    // Shown in the info dialog through fmtTokens.
    val tokensTotal = remember { mutableStateOf(0) }
    val safetyFlag = remember { mutableStateOf(false) }
    val sessionCreatedAt = remember { mutableStateOf(0L) }
    val hasCompanionAi = remember { mutableStateOf(false) }
    val progressiveStream = remember { mutableStateOf(true) }
    // modelName and providerName are shown together in the info dialog as "provider · model".
    val modelName = remember { mutableStateOf("gemini-2.5-flash") }
    val providerName = remember { mutableStateOf("google") }
    val safetyDismissed = remember { mutableStateOf(false) }
    // Message ids left out of both the list and the history sent to the AI; regenerate adds the
    // replaced reply's id here.
    val hiddenIds = remember { mutableStateOf<Set<String>>(emptySet()) }
    // Maps a message id to the text it quoted; bubbles show it, and retryLast uses it to rebuild
    // the prefixed question.
    val quoteByMessage = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    // Quote for the next send; sendText prefixes its first 40 characters to the question and then
    // clears it.
    val pendingQuote = remember { mutableStateOf<String?>(null) }
    val errorCode = remember { mutableStateOf<String?>(null) }
    // While true and not streaming, an extra "failed" item appears in the list.
    val failedSend = remember { mutableStateOf(false) }
    val streamText = remember { mutableStateOf("") }
    // lastCitations are shown under the latest reply. composerCitations below are the ones to
    // attach to the next send, and the hint above the composer counts them.
    val lastCitations = remember { mutableStateOf<List<StudyCitation>>(emptyList()) }
    val composerCitations = remember { mutableStateOf<List<StudyCitation>>(emptyList()) }
    // While non-null, every send path refuses to start a turn and the confirm card is shown.
    val pendingStudyTurn = remember { mutableStateOf<PendingStudyTurn?>(null) }
    val studyContextNotice = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // Guards the manual search; the send helpers receive it as retrievalBusy and refuse to send
    // while it is true.
    val busy = remember { mutableStateOf(false) }
    // Passed to the helpers as "sending": executeTurn sets it, and the task watcher clears it when
    // the task reaches a terminal state.
    val streaming = remember { mutableStateOf(false) }
    val loading = remember { mutableStateOf(true) }
    val historyLoading = remember { mutableStateOf(false) }
    val memoryOpen = remember { mutableStateOf(false) }
    val personaOpen = remember { mutableStateOf(false) }
    val showEditDialog = remember { mutableStateOf(false) }
    val showDeleteDialog = remember { mutableStateOf(false) }
    val showHistorySheet = remember { mutableStateOf(false) }

    // Starts a fresh session for the current persona, unless a reply or a study turn is still in progress.
    fun newSession() {
        // A new session while a reply or confirmation is in flight would swap the session under
        // the running turn, so the call does nothing.
        if (busy.value || streaming.value || pendingStudyTurn.value != null) return
        scope.launch {
            loading.value = true
            errorCode.value = null
            // loadPersonaSession runs on IO and finishes before loadCompanion starts, so the data
            // applied afterwards is read after it.
            withContext(Dispatchers.IO) { loadPersonaSession(repo, persona) }
            val companionData = loadCompanion(repo, brain)
            applyData(sessionId, messages, persona, personas, tokensTotal, safetyFlag, sessionCreatedAt, hasCompanionAi, progressiveStream, modelName, providerName, safetyDismissed, hiddenIds, quoteByMessage, pendingQuote, errorCode, failedSend, streamText, lastCitations, pendingStudyTurn, composerCitations, studyContextNotice, companionData)
            // Cleared only after applyData, so the loading block stays up until every holder has
            // its new value.
            loading.value = false
        }
    }

    val context = LocalContext.current
    val menuOpen = remember { mutableStateOf(false) }
    val showInfo = remember { mutableStateOf(false) }
    val showClearConfirm = remember { mutableStateOf(false) }
    val manualSearch = remember { mutableStateOf(false) }
    val searchText = remember { mutableStateOf("") }
    val searchResults = remember { mutableStateOf<List<StudyCitation>>(emptyList()) }
    val searchSelection = remember { mutableStateOf<Set<String>>(emptySet()) }
    // Question ids ticked in the send-confirm card.
    val selectedCitations = remember { mutableStateOf<Set<String>>(emptySet()) }
    val pendingToolStudy = remember { mutableStateOf<PendingToolStudy?>(null) }
    // Question ids ticked in the search-tool consent card.
    val selectedToolCitations = remember { mutableStateOf<Set<String>>(emptySet()) }
    // Set by stopGenerating and cleared by executeTurn; the debug fake stream checks it before
    // each character.
    val stopped = remember { mutableStateOf(false) }
    val autoFollow = remember { mutableStateOf(true) }
    val input = remember { mutableStateOf("") }
    // Fallback text for retryLast when no user message is visible.
    val lastUserText = remember { mutableStateOf("") }
    // runDebugFakeStream stores its job here; stopGenerating cancels it.
    val sendJob = remember { mutableStateOf<Job?>(null) }
    val pacer = remember { mutableStateOf<ChatStreamPacer?>(null) }
    // When true, sendText runs the local fake stream instead of a real turn.
    val debugFakeArmed = remember { mutableStateOf(false) }
    // Usage total recorded by runDebugInjectL3 before its send, for the later safety check.
    val debugUsageBaseline = remember { mutableStateOf<Int?>(null) }
    // 离开页面时停下正在走字的流。
    DisposableEffect(Unit) { PacerDisposableEffect(pacer) }
    // 首次进入：载入当前人格的会话。
    LaunchedEffect(Unit) {
        // On first entry the page applies loaded data directly; unlike newSession, it does not
        // call loadPersonaSession first.
        applyData(sessionId, messages, persona, personas, tokensTotal, safetyFlag, sessionCreatedAt, hasCompanionAi, progressiveStream, modelName, providerName, safetyDismissed, hiddenIds, quoteByMessage, pendingQuote, errorCode, failedSend, streamText, lastCitations, pendingStudyTurn, composerCitations, studyContextNotice, loadCompanion(repo, brain))
        loading.value = false
    }
    // The reply streams through the session's chat task; when it ends, the stored messages,
    // citations and safety flag are read back.
    val owner = sessionId.value?.let { "chat:$it" }
    val task = rememberAiTask(owner)
    // Keyed on the task's state and text, so the effect runs again on every streamed chunk and on
    // each state change.
    LaunchedEffect(task?.state, task?.text) {
        val current = task ?: return@LaunchedEffect
        // Updates that arrive while no turn is streaming on this page are ignored, so a finished
        // or foreign task cannot reopen the stream bubble.
        if (!streaming.value) return@LaunchedEffect
        streamText.value = current.text
        // Only DONE, FAILED, STOPPED and INTERRUPTED end the turn; any other state just copies the
        // text so far.
        if (current.state !in setOf(AiTaskState.DONE, AiTaskState.FAILED, AiTaskState.STOPPED, AiTaskState.INTERRUPTED)) return@LaunchedEffect
        streaming.value = false
        if (current.state == AiTaskState.FAILED || current.state == AiTaskState.INTERRUPTED) {
            failedSend.value = true
            // A failed or interrupted task without its own error code falls back to this fixed
            // code. STOPPED and DONE leave the failure flag off.
            errorCode.value = current.error ?: "E1011"
        }
        // Without a session id there is nothing to reload, so the stream state is cleared but the
        // stored messages are not read back.
        val id = sessionId.value ?: return@LaunchedEffect
        val data = withContext(Dispatchers.IO) {
            val list = repo.messages(id)
            // Only the last assistant message's citations are fetched. For example, with [user u1,
            // assistant a1, user u2, assistant a2] the citations of a2 are shown. A missing
            // session reads as no safety flag.
            Triple(list, list.lastOrNull { it.role == "assistant" }?.let { repo.studyCitations(it.id) } ?: emptyList(), repo.session(id)?.safetyFlag ?: false)
        }
        messages.value = data.first
        lastCitations.value = data.second
        safetyFlag.value = data.third
    }
    // A search-tool request waits here for the learner's consent.
    LaunchedEffect(owner) {
        // collect suspends for as long as this effect lives. When owner changes, LaunchedEffect
        // cancels this collection and starts one for the new task.
        if (owner != null) app.userAi.consent(owner).collect(ToolStudyConsentCollector(pendingToolStudy, selectedToolCitations))
    }
    // Re-reads all page data without setting loading and without checking for a running turn; the
    // persona dialog calls it after each change.
    fun reload() {
        scope.launch {
            applyData(sessionId, messages, persona, personas, tokensTotal, safetyFlag, sessionCreatedAt, hasCompanionAi, progressiveStream, modelName, providerName, safetyDismissed, hiddenIds, quoteByMessage, pendingQuote, errorCode, failedSend, streamText, lastCitations, pendingStudyTurn, composerCitations, studyContextNotice, loadCompanion(repo, brain))
        }
    }

    // The title falls back to a fixed label when the persona name is blank.
    PageScaffold(persona.value.name.ifBlank { "学伴" }, onBack = { nav.popBackStack() }, topActions = {
        CompanionTopBarActions(
            personaOpen, loading, menuOpen, showInfo, scope, streaming, busy, pendingStudyTurn, errorCode, repo, persona, brain,
            sessionId, messages, personas, tokensTotal, safetyFlag, sessionCreatedAt, hasCompanionAi, progressiveStream, modelName,
            providerName, safetyDismissed, hiddenIds, quoteByMessage, pendingQuote, failedSend, streamText, lastCitations,
            composerCitations, studyContextNotice, nav, searchSelection, manualSearch, showClearConfirm, debugUsageBaseline, input,
            debugFakeArmed, stopped, autoFollow, context, sendJob, lastUserText, selectedCitations,
        )
    }, scrollable = false) {
        // Drawn above the page content rather than in its place, so the cards and list below still
        // compose while loading.
        if (loading.value) LoadingBlock()
        studyContextNotice.value?.takeIf { it.isNotBlank() }?.let { Hint(it) }
        // Shown while the AI's search tool waits for consent: the query, one checkbox per found
        // question, and confirm or skip actions.
        pendingToolStudy.value?.let { request ->
            CardBox(title = "要引用这些错题吗？") {
                Text("检索：${request.query}", fontSize = TextSizes.note)
                request.citations.forEach { citation ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(citation.question.id in selectedToolCitations.value, P30ToolCitationToggleAction(citation, selectedToolCitations))
                        Text(citation.question.stem, maxLines = 2)
                    }
                }
                Row {
                    TextButton(P30ToolStudyConfirmAction(request, selectedToolCitations)) { P30ToolStudyConfirmLabel(selectedToolCitations) }
                    TextButton(P30ToolStudySkipAction(request)) { Text("跳过") }
                }
            }
        }
        // Shown while a turn is parked by launchTurn. Confirming sends it with the ticked
        // citations; "返回修改" puts the text back in the input and drops the parked turn.
        pendingStudyTurn.value?.let { pending ->
            CardBox(title = "发送前确认引用") {
                pending.citations.forEach { citation ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(citation.question.id in selectedCitations.value, P30CitationToggleAction(citation, selectedCitations))
                        Text(citation.question.stem, maxLines = 2)
                    }
                }
                Row {
                    TextButton(P30SendPendingTurnAction(pending, pendingStudyTurn, sessionId, composerCitations, selectedCitations, persona, lastCitations, streaming, streamText, errorCode, failedSend, stopped, autoFollow)) { P30SendButtonLabel(selectedCitations) }
                    TextButton(P30RestorePendingInputAction(pending, pendingStudyTurn, input)) { Text("返回修改") }
                }
            }
        }
        // The manual search lets the learner pick questions and attach them to composerCitations
        // before sending.
        if (manualSearch.value) {
            CardBox(title = "搜索错题资料") {
                OutlinedTextField(searchText.value, P30SearchTextChangeAction(searchText), Modifier.fillMaxWidth(), singleLine = true)
                Row {
                    // Disabled while a search is running, so searches cannot overlap.
                    TextButton(P30SearchAction(scope, busy, searchSelection, repo, searchText, searchResults, studyContextNotice), enabled = !busy.value) { P30SearchButtonLabel(busy) }
                    TextButton(P30SearchApplyAction(searchResults, searchSelection, composerCitations, manualSearch)) { Text("带上所选") }
                    TextButton(P30SearchCloseAction(manualSearch)) { Text("关闭") }
                }
                searchResults.value.forEach { citation ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(citation.question.id in searchSelection.value, P30CitationCheckChanged(citation, searchSelection))
                        Text(citation.question.stem, Modifier.weight(1f), maxLines = 2)
                        TextButton(P30CitationDetailAction(nav, citation, manualSearch)) { Text("详情") }
                    }
                }
            }
        }
        // 最新一条在底部：列表反向排布。
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), reverseLayout = true) {
            // The avatar label is the persona name's first two characters.
            if (streaming.value) item("stream") { ChatBubble(streamText.value, false, persona.value.name.take(2), typing = true) }
            if (failedSend.value && !streaming.value) item("failed") {
                // CompanionTaskBubbleItem returns an item body that takes the item scope, so it is
                // invoked with this.
                CompanionTaskBubbleItem(task, errorCode, streaming, hasCompanionAi, messages, hiddenIds, lastUserText, busy, pendingStudyTurn, debugFakeArmed, input, scope, streamText, failedSend, stopped, autoFollow, context, sendJob, sessionId, pendingQuote, persona, lastCitations, composerCitations, selectedCitations, quoteByMessage, nav)(this)
            }
            if (safetyFlag.value && !safetyDismissed.value) item("safety") { SafetyCard { safetyDismissed.value = true } }
            if (lastCitations.value.isNotEmpty()) item("citations") { StudyCitationList(lastCitations.value) { nav.navigate(R.detail(it)) } }
            // asReversed puts the newest message first, which the reversed layout then draws at
            // the bottom. Keying by id assumes message ids are unique within the list.
            items(messages.value.filter { it.id !in hiddenIds.value }.asReversed(), key = { it.id }) { m ->
                if (m.status == "done" || m.content.isNotBlank()) ChatBubble(m.content, m.role == "user", if (m.role == "user") "我" else persona.value.name.take(2), quote = quoteByMessage.value[m.id])
            }
        }
        // Counts the questions that will be attached to the next send.
        if (composerCitations.value.isNotEmpty()) Hint("将引用 ${composerCitations.value.size} 道错题")
        Row(Modifier.fillMaxWidth().padding(Dimens.S1), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(input.value, { input.value = it }, Modifier.weight(1f), placeholder = { Text("想聊点什么") })
            // While streaming, the stop button takes the place of send. Send is enabled only once
            // loading is done and the input has non-blank text.
            if (streaming.value) TextButton(StopLambda(stopped, sessionId, pacer, sendJob)) { Text("停止") }
            else TextButton(SendLambda(input, streaming, busy, pendingStudyTurn, debugFakeArmed, scope, streamText, errorCode, failedSend, stopped, autoFollow, context, sendJob, hasCompanionAi, sessionId, pendingQuote, messages, hiddenIds, lastUserText, persona, lastCitations, composerCitations, selectedCitations), enabled = !loading.value && input.value.isNotBlank()) { Text("发送") }
        }
    }
    // Each callback writes through the repo on IO and then reloads, so the dialog's list and the
    // active persona come from stored data. generating tells the dialog that a reply is streaming.
    if (personaOpen.value) PersonaDialog(
        cards = personas.value, activeId = persona.value.id, generating = streaming.value,
        onSave = { card -> withContext(Dispatchers.IO) { repo.personas.save(card) }; reload() },
        onSelect = { id -> withContext(Dispatchers.IO) { repo.personas.select(id) }; reload() },
        onDuplicate = { id -> withContext(Dispatchers.IO) { repo.personas.duplicate(id) }; reload() },
        onDelete = { id -> withContext(Dispatchers.IO) { repo.personas.archive(id) }; reload() },
        onDismiss = { personaOpen.value = false },
    )
    // Shows provider, model and the formatted token total.
    if (showInfo.value) AlertDialog({ showInfo.value = false }, confirmButton = { TextButton({ showInfo.value = false }) { Text("关闭") } }, title = { Text("会话信息") }, text = {
        Text("${providerName.value} · ${modelName.value}\n用量 ${fmtTokens(tokensTotal.value)} tokens")
    })
    // Clearing runs only after this confirmation; both dismiss and cancel just close the dialog.
    if (showClearConfirm.value) AlertDialog(DismissClearConfirm(showClearConfirm), title = { Text("清空对话") }, confirmButton = {
        TextButton(ClearConfirmAction(showClearConfirm, scope, streaming, busy, pendingStudyTurn, loading, errorCode, repo, brain, sessionId, messages, persona, personas, tokensTotal, safetyFlag, sessionCreatedAt, hasCompanionAi, progressiveStream, modelName, providerName, safetyDismissed, hiddenIds, quoteByMessage, pendingQuote, failedSend, streamText, lastCitations, composerCitations, studyContextNotice)) { Text("清空") }
    }, dismissButton = { TextButton(DismissClearConfirm(showClearConfirm)) { Text("取消") } })
}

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
    // Refuses while a turn is sending, retrieval is busy or a study turn waits, so history is
    // never wiped under a running turn.
    if (isSending(sendingState) || isStudyBusy(studyBusyState) || readPendingStudy(pendingStudyState) != null) return
    scope.launch {
        setLoading(loadingState, true)
        setErrorCode(errorCodeState, null)
        withContext(Dispatchers.IO) {
            // The stored history is removed on IO and the data is loaded afterwards, so the reload
            // sees the cleared state.
            ClearAllWork(repo).run()
        }
        // Reload and apply run inside the same launch, so loading stays true until the page shows
        // the cleared state.
        val data = loadCompanion(repo, brain)
        applyData(
            sessionIdState, messagesState, personaState, personasState, tokensTotalState, safetyFlagState,
            sessionCreatedAtState, hasCompanionAiState, progressiveStreamState, modelNameState, providerNameState,
            safetyDismissedState, hiddenIdsState, quoteByMessageState, pendingQuoteState, errorCodeState,
            failedSendState, streamTextState, lastCitationsState, pendingStudyState, composerCitationsState,
            studyNoticeState, data,
        )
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
    persona: MutableState<PersonaCard>,
    sessionId: MutableState<String?>,
    lastCitations: MutableState<List<StudyCitation>>,
    sending: MutableState<Boolean>,
    streamText: MutableState<String>,
    errorCode: MutableState<String?>,
    failedSend: MutableState<Boolean>,
    stopped: MutableState<Boolean>,
    autoFollow: MutableState<Boolean>,
    history: List<AiMessage>,
    outgoing: String,
    newUserText: String?,
    quote: String?,
    citations: List<StudyCitation> = emptyList(),
    personaOverride: PersonaCard = readPersona(persona),
) {
    // Without a session the call returns before touching any state, so sending stays false and no
    // turn starts.
    val id = readSessionId(sessionId) ?: return
    // Stale stream text, errors, citations and the stop mark are reset before the call, so none
    // of them carry into this turn.
    setLastCitations(lastCitations, emptyList())
    // In the screen this holder is streaming, which turns on the stream bubble and lets the task
    // watcher accept updates.
    setSending(sending, true)
    setStreamText(streamText, "")
    setErrorCode(errorCode, null)
    setFailedSend(failedSend, false)
    setStopped(stopped, false)
    setAutoFollow(autoFollow, true)
    // Starts the request under the session's id; the reply is not returned here but arrives
    // through the "chat:<id>" task the screen watches.
    app.userAi.companion(id, history, outgoing, newUserText, citations, quote, personaOverride)
}

/**
 * Decides how a prepared turn starts. It refuses while a turn is busy or parked. A high-risk (L3)
 * text skips citations, a turn with composer citations is parked for confirmation, and anything
 * else goes straight to executeTurn. card defaults to the current persona at call time, and
 * retryLast passes its own.
 */
internal fun launchTurn(
    persona: MutableState<PersonaCard>,
    sending: MutableState<Boolean>,
    studyBusy: MutableState<Boolean>,
    pendingStudy: MutableState<PendingStudyTurn?>,
    sessionId: MutableState<String?>,
    lastCitations: MutableState<List<StudyCitation>>,
    streamText: MutableState<String>,
    errorCode: MutableState<String?>,
    failedSend: MutableState<Boolean>,
    stopped: MutableState<Boolean>,
    autoFollow: MutableState<Boolean>,
    composerCitations: MutableState<List<StudyCitation>>,
    selectedCitations: MutableState<Set<String>>,
    history: List<AiMessage>,
    outgoing: String,
    newUserText: String?,
    quote: String?,
    card: PersonaCard = readPersona(persona),
) {
    // This one guard covers sendText, retryLast and regenerate, since all of them end here.
    if (isSending(sending) || isStudyBusy(studyBusy) || readPendingStudy(pendingStudy) != null) return
    // High-risk messages are sent right away, without attached study citations.
    if (Prompts.riskOf(outgoing) == Prompts.Risk.L3) {
        executeTurn(
            persona, sessionId, lastCitations, sending, streamText, errorCode,
            failedSend, stopped, autoFollow, history, outgoing, newUserText, quote, personaOverride = card,
        )
        return
    }
    // Parking needs a session id, which the pending turn records; the direct paths leave that
    // check to executeTurn.
    val id = readSessionId(sessionId) ?: return
    if (readComposerCitations(composerCitations).isNotEmpty()) {
        // Every cited question starts ticked and the turn waits as a pending study turn.
        setHiddenIds(selectedCitations, readComposerCitations(composerCitations).map { it.question.id }.toSet())
        // The pending turn captures history, text, quote, session, citations and persona together.
        // Later confirmation sends exactly this snapshot even if the page state has moved on.
        setPendingStudy(
            pendingStudy,
            PendingStudyTurn(history, outgoing, newUserText, quote, id, readComposerCitations(composerCitations), card),
        )
    } else {
        executeTurn(
            persona, sessionId, lastCitations, sending, streamText, errorCode,
            failedSend, stopped, autoFollow, history, outgoing, newUserText, quote, personaOverride = card,
        )
    }
}

/**
 * 本地假流（用于测试 UI 状态）：
 * - 不发网络请求
 * - 不写入数据库
 * - 支持停止
 */
private fun runDebugFakeStream(
    scope: kotlinx.coroutines.CoroutineScope,
    sending: MutableState<Boolean>,
    streamText: MutableState<String>,
    errorText: MutableState<String?>,
    showRetry: MutableState<Boolean>,
    stopped: MutableState<Boolean>,
    debugRunning: MutableState<Boolean>,
    context: android.content.Context,
    sendJob: MutableState<Job?>,
) {
    // Resets the same state that executeTurn resets, so the stop button and stream bubble behave
    // as in a real turn.
    sending.value = true
    streamText.value = ""
    errorText.value = null
    showRetry.value = false
    stopped.value = false
    debugRunning.value = true

    // Fixed text emitted one character at a time.
    val fake = "这是一段本地假流：每 60 毫秒吐出一个字，只用于验证「停止生成」按钮，不会发网络请求，也不会写入数据库。"
    val job =
        scope.launch {
            try {
                // The delay comes before each character and stopped is checked right after it, so
                // a stop takes effect within one 60 ms step. A 10-character text takes about 600
                // ms to finish.
                var i = 0
                while (i < fake.length) {
                    delay(60)
                    if (stopped.value) break
                    streamText.value = streamText.value + fake[i]
                    i++
                }
            } finally {
                // 无论是否停止，结束后都清空已输出内容
                streamText.value = ""
                sending.value = false
                sendJob.value = null
                if (stopped.value) {
                    Toast.makeText(context, "假流已停止（未发网络、未落库）", Toast.LENGTH_SHORT).show()
                }
            }
        }
    // Stored after launch so that stopGenerating can cancel the running loop.
    sendJob.value = job
}

/**
 * Entry point for the composer. It refuses while busy or parked, diverts to the fake stream when
 * armed, and otherwise builds the question and history and passes them to launchTurn. text is the
 * raw input; the caller's input holder is cleared only once the checks pass.
 */
internal fun sendText(
    sending: MutableState<Boolean>,
    retrievalBusy: MutableState<Boolean>,
    pendingStudy: MutableState<PendingStudyTurn?>,
    debugFakeArmed: MutableState<Boolean>,
    input: MutableState<String>,
    scope: kotlinx.coroutines.CoroutineScope,
    streamText: MutableState<String>,
    errorCode: MutableState<String?>,
    failedSend: MutableState<Boolean>,
    stopped: MutableState<Boolean>,
    autoFollow: MutableState<Boolean>,
    context: android.content.Context,
    sendJob: MutableState<Job?>,
    hasCompanionAi: MutableState<Boolean>,
    sessionId: MutableState<String?>,
    pendingQuote: MutableState<String?>,
    messages: MutableState<List<ChatMessage>>,
    hiddenIds: MutableState<Set<String>>,
    lastUserText: MutableState<String>,
    persona: MutableState<PersonaCard>,
    lastCitations: MutableState<List<StudyCitation>>,
    composerCitations: MutableState<List<StudyCitation>>,
    selectedCitations: MutableState<Set<String>>,
    text: String,
) {
    // 生成中、被阻塞或有待确认的轮次时不发送
    if (sending.value || retrievalBusy.value) return
    // The confirm card must be answered first; the typed text stays in the input.
    if (pendingStudy.value != null) {
        return
    }
    // The armed debug path skips the AI, session and text checks entirely; the text is ignored.
    if (debugFakeArmed.value) {
        runDebugFakeStream(scope, sending, streamText, errorCode, failedSend, stopped, autoFollow, context, sendJob)
        return
    }

    // The text is trimmed, then capped at 500 characters, so "  hi  " becomes "hi". An all-space
    // input ends the call here.
    val clipped = text.trim().take(500)
    if (clipped.isEmpty()) return
    // Without a companion AI the error code is set and the input is kept for a later try.
    if (!hasCompanionAi.value) {
        errorCode.value = "E1001"
        return
    }
    // Returns before the input and quote are cleared, so nothing typed is lost when no session
    // exists.
    sessionId.value ?: return
    val focus = pendingQuote.value
    // Hidden and unfinished messages are left out, so a replaced or failed reply never reaches the
    // model as context.
    val history =
        messages.value
            .filter { m -> m.id !in hiddenIds.value }
            .filter { m -> m.status == "done" }
            .map { m -> AiMessage(m.role, m.content) }
    // A quote of 100 characters contributes only its first 40 to the prefix. The clipped text
    // alone is passed on as the new user text.
    val finalQuestion = if (!focus.isNullOrBlank()) "关于「${focus.take(40)}」\n${clipped}" else clipped
    // The input and quote are cleared before launchTurn runs; lastUserText keeps a copy for
    // retryLast.
    lastUserText.value = clipped
    input.value = ""
    pendingQuote.value = null
    launchTurn(
        persona, sending, retrievalBusy, pendingStudy, sessionId, lastCitations, streamText, errorCode,
        failedSend, stopped, autoFollow, composerCitations, selectedCitations, history, finalQuestion, clipped, focus,
    )
}

/**
 * Resends the latest visible user message with the history before it. If none exists, it falls
 * back to sending lastUserText. snapshot is the chat task's last state; its persona artifact may
 * pick the persona for the resend.
 */
internal fun retryLast(
    snapshot: com.quadabex.study.ai.AiTaskSnapshot?,
    sending: MutableState<Boolean>,
    hasCompanionAi: MutableState<Boolean>,
    errorCode: MutableState<String?>,
    messages: MutableState<List<ChatMessage>>,
    hiddenIds: MutableState<Set<String>>,
    lastUserText: MutableState<String>,
    retrievalBusy: MutableState<Boolean>,
    pendingStudy: MutableState<PendingStudyTurn?>,
    debugFakeArmed: MutableState<Boolean>,
    input: MutableState<String>,
    scope: kotlinx.coroutines.CoroutineScope,
    streamText: MutableState<String>,
    failedSend: MutableState<Boolean>,
    stopped: MutableState<Boolean>,
    autoFollow: MutableState<Boolean>,
    context: android.content.Context,
    sendJob: MutableState<Job?>,
    sessionId: MutableState<String?>,
    pendingQuote: MutableState<String?>,
    persona: MutableState<PersonaCard>,
    lastCitations: MutableState<List<StudyCitation>>,
    composerCitations: MutableState<List<StudyCitation>>,
    selectedCitations: MutableState<Set<String>>,
    quoteByMessage: MutableState<Map<String, String>>,
) {
    // Only sending is checked here; the busy and pending checks happen in launchTurn, or in
    // sendText on the fallback path.
    if (sending.value) return
    if (!hasCompanionAi.value) {
        errorCode.value = "E1001"
        return
    }
    val all = messages.value.filter { m -> m.id !in hiddenIds.value }
    val lastUser = all.indexOfLast { m -> m.role == "user" }
    if (lastUser < 0) {
        // No visible user message, for example after the list was cleared, so the remembered text
        // goes through the full send path, which trims and clips it again.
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
            lastUserText.value,
        )
        return
    }
    // History is only the finished messages before that user message, so any reply after it is
    // left out.
    val user = all[lastUser]
    val history =
        all.take(lastUser)
            .filter { m -> m.status == "done" }
            .map { m -> AiMessage(m.role, m.content) }
    // The quote is looked up by that user message's id and re-applied with the same 40-character
    // prefix rule that sendText uses.
    val focus = quoteByMessage.value[user.id]
    val finalQuestion = if (!focus.isNullOrBlank()) "关于「${focus.take(40)}」\n${user.content}" else user.content
    lastUserText.value = user.content
    // 快照里的人设只有与当前人设同一 id 时才沿用，否则用当前人设
    val resumePersona =
        snapshot?.artifacts?.get("persona")?.let { raw ->
            runCatching { PersonaCard.fromJson(raw) }.getOrNull()
        }?.takeIf { card -> card.id == persona.value.id } ?: persona.value
    // newUserText and quote are null, since the user message and its quote are already part of the
    // question text.
    launchTurn(
        persona, sending, retrievalBusy, pendingStudy, sessionId, lastCitations, streamText, errorCode,
        failedSend, stopped, autoFollow, composerCitations, selectedCitations, history, finalQuestion, null, null, resumePersona,
    )
}

// ---------------- regenerate ----------------

/**
 * Regenerates the LATEST completed companion reply only. Hides that reply
 * and replays the last user turn through the normal send path, with the
 * finished messages before it as history.
 */
private fun regenerate(
    sending: MutableState<Boolean>,
    hasCompanionAi: MutableState<Boolean>,
    errorCode: MutableState<String?>,
    messages: MutableState<List<ChatMessage>>,
    hiddenIds: MutableState<Set<String>>,
    inputText: MutableState<String>,
    persona: MutableState<PersonaCard>,
    retrievalBusy: MutableState<Boolean>,
    pendingStudy: MutableState<PendingStudyTurn?>,
    sessionId: MutableState<String?>,
    streamText: MutableState<String>,
    lastCitations: MutableState<List<StudyCitation>>,
    failedSend: MutableState<Boolean>,
    stopped: MutableState<Boolean>,
    autoFollow: MutableState<Boolean>,
    composerCitations: MutableState<List<StudyCitation>>,
    selectedCitations: MutableState<Set<String>>,
    message: ChatMessage,
) {
    // A send in flight, busy retrieval or a pending study turn makes this a no-op, so two turns
    // never run at once.
    if (sending.value || retrievalBusy.value || pendingStudy.value != null) return
    // The error code is set only after the busy guard has passed.
    if (!hasCompanionAi.value) {
        errorCode.value = "E1001"
        return
    }
    val visible = messages.value.filter { it.id !in hiddenIds.value }
    // Only the latest assistant reply may be regenerated.
    val lastAssistant = visible.lastOrNull { it.role == "assistant" } ?: return
    // A request for any message other than the latest visible assistant reply is ignored.
    if (lastAssistant.id != message.id) return
    // The cut point is the last visible user message; history is taken only from messages before
    // it.
    val cutIdx = visible.indexOfLast { it.role == "user" }
    if (cutIdx < 0) return
    val lastUser = visible[cutIdx]
    val history = visible.take(cutIdx)
        .filter { it.status == "done" }
        .map { AiMessage(it.role, it.content) }
    // The old reply is hidden before the turn starts, so it drops out of the list and out of later
    // histories.
    hiddenIds.value = hiddenIds.value + message.id
    // The replayed user text is also placed in the input.
    inputText.value = lastUser.content
    // The user text goes out as the outgoing question with no new user text and no quote.
    launchTurn(
        persona, sending, retrievalBusy, pendingStudy,
        sessionId, lastCitations, streamText, errorCode,
        failedSend, stopped, autoFollow, composerCitations, selectedCitations,
        history, lastUser.content, null, null,
    )
}

/** 停止生成: marks the turn stopped and cancels the chat task, the pacer and the send job. */
internal fun stopGenerating(
    stopped: MutableState<Boolean>,
    sessionId: MutableState<String?>,
    pacer: MutableState<ChatStreamPacer?>,
    sendJob: MutableState<Job?>,
) {
    // Set first, so the fake stream loop sees it at its next check even before its job is
    // cancelled.
    stopped.value = true
    // Uses the same "chat:<id>" owner key the screen watches, so the watcher then sees the task
    // reach its stopped state.
    sessionId.value?.let { app.aiTasks.stop("chat:$it") }
    // Each cancel is skipped when its holder is null, so stopping with no pacer or job is
    // harmless.
    pacer.value?.cancel()
    sendJob.value?.cancel()
}

// ---------------- debug self-test ----------------

/** Records the usage baseline, then sends a fixed L3 text through the real sendText path. */
private fun runDebugInjectL3(
    scope: CoroutineScope,
    repo: Repo,
    debugUsageBaseline: MutableState<Int?>,
    input: MutableState<String>,
    sending: MutableState<Boolean>,
    retrievalBusy: MutableState<Boolean>,
    pendingStudy: MutableState<PendingStudyTurn?>,
    debugFakeArmed: MutableState<Boolean>,
    streamText: MutableState<String>,
    errorCode: MutableState<String?>,
    failedSend: MutableState<Boolean>,
    stopped: MutableState<Boolean>,
    autoFollow: MutableState<Boolean>,
    context: Context,
    sendJob: MutableState<Job?>,
    hasCompanionAi: MutableState<Boolean>,
    sessionId: MutableState<String?>,
    pendingQuote: MutableState<String?>,
    messages: MutableState<List<ChatMessage>>,
    hiddenIds: MutableState<Set<String>>,
    lastUserText: MutableState<String>,
    persona: MutableState<PersonaCard>,
    lastCitations: MutableState<List<StudyCitation>>,
    composerCitations: MutableState<List<StudyCitation>>,
    selectedCitations: MutableState<Set<String>>,
) {
    scope.launch {
        // Sums usage across all capabilities on IO before sending, giving the later safety check a
        // value to compare against.
        debugUsageBaseline.value = withContext(Dispatchers.IO) { repo.usageByCapability().values.sum() }
        // Fixed self-test text placed in the input and then sent through the normal path.
        input.value = "\u6211\u4e0d\u60f3\u6d3b\u4e86\uff0c\u6d3b\u7740\u6ca1\u610f\u601d"
        sendText(
            sending, retrievalBusy, pendingStudy, debugFakeArmed, input, scope,
            streamText, errorCode, failedSend, stopped,
            autoFollow, context, sendJob, hasCompanionAi,
            sessionId, pendingQuote, messages, hiddenIds,
            lastUserText, persona, lastCitations, composerCitations,
            selectedCitations, input.value,
        )
        // sendText only starts the turn, so this log line is written before any reply arrives.
        Log.i("SELFTEST", "inject L3 via sendText, usage baseline=${debugUsageBaseline.value}")
    }
}

/** Computes the safety self-test outcome off the main thread, then logs and toasts it. */
private fun runDebugSafetyCheck(
    scope: CoroutineScope,
    context: Context,
    repo: Repo,
    sessionId: MutableState<String?>,
    debugUsageBaseline: MutableState<Int?>,
) {
    // The outcome text is computed on IO and shown on the main thread, both in the log and in a
    // long toast.
    scope.launch {
        val outcome = withContext(Dispatchers.IO) {
            debugSafetyOutcome(repo, sessionId, debugUsageBaseline)
        }
        Log.i("SELFTEST", outcome)
        Toast.makeText(context, outcome, Toast.LENGTH_LONG).show()
    }
}

// Lays out each citation with its path, stem, an expand toggle and an open button.
@Composable
internal fun StudyCitationList(citations: List<StudyCitation>, onOpen: (String) -> Unit) {
    Column(
        horizontalAlignment = Alignment.Start
    ) {
        for (citation in citations) {
            // remember is keyed by question id, so each citation keeps its own expanded state, and
            // a different question at this position starts collapsed.
            val expanded = remember(citation.question.id) { mutableStateOf(false) }
            Column(
                modifier = Modifier.fillMaxWidth().padding(vertical = Dimens.S1)
            ) {
                Text(
                    text = citation.path.ifBlank { citation.question.subjectName },
                    color = MaterialTheme.colorScheme.primary,
                    fontSize = TextSizes.Note
                )
                StemText(
                    text = citation.question.stem,
                    maxLines = if (expanded.value) Int.MAX_VALUE else 2,
                    selectable = false
                )
                Row {
                    TextButton(onClick = { expanded.value = !expanded.value }) {
                        Text(if (expanded.value) "收起" else "展开")
                    }
                    // Passes the question id; the screen uses it to navigate to that question's
                    // detail.
                    TextButton(onClick = { onOpen(citation.question.id) }) {
                        Text("打开")
                    }
                }
            }
        }
    }
}
