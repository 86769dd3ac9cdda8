/*
 * Holds the actions behind the companion page's ⋮ menu and the step that starts a new
 * conversation. Each menu action class is a no-argument function object that first sets menuOpen
 * to false and then changes one page flag or navigates to settings, so the menu never stays open
 * over what it opened. newSession does nothing while a reply, a retrieval or a pending study turn
 * is active. Otherwise it creates a session on the IO dispatcher, reloads with loadCompanion and
 * writes the result into page state through applyData, with loading raised for the whole sequence.
 * dropdownContent bundles every holder the menu needs into a composable lambda that forwards them
 * by position to CompanionPageMenuContent and runs it on the column it is given.
 */
package com.quadabex.study.ui.pages

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import android.content.Context
import androidx.navigation.NavHostController
import com.quadabex.study.ai.Brain
import com.quadabex.study.companion.PersonaCard
import com.quadabex.study.data.ChatMessage
import com.quadabex.study.data.Repo
import com.quadabex.study.nav.R
import com.quadabex.study.review.StudyCitation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// 学伴页 ⋮ 菜单各项的动作：先收起菜单，再改页面持有的状态。

/** 为当前人格开一个新的陪伴会话，之后 companionSession 取到的就是它。 */
internal fun loadPersonaSession(repo: Repo, persona: MutableState<PersonaCard>) {
    // persona.value is read at call time, so the session belongs to whichever persona is selected
    // when this runs. The first argument is passed as null.
    repo.createSession(null, "companion", personaId = persona.value.id)
}

internal class TogglePersonasMenu(private val menuOpen: MutableState<Boolean>, private val showPersonas: MutableState<Boolean>) : () -> Unit {
    /**
     * Flips the flag rather than setting it, so picking the item again hides the persona list.
     */
    override fun invoke() { menuOpen.value = false; showPersonas.value = !showPersonas.value }
}

internal class ShowInfoMenu(private val menuOpen: MutableState<Boolean>, private val showInfo: MutableState<Boolean>) : () -> Unit {
    /**
     * Always sets true; hiding the info is left to whatever shows it.
     */
    override fun invoke() { menuOpen.value = false; showInfo.value = true }
}

internal class NavigateMenuAction(private val nav: NavHostController, private val menuOpen: MutableState<Boolean>) : () -> Unit {
    /**
     * Closes the menu, then goes to the fixed R.SETTINGS route.
     */
    override fun invoke() { menuOpen.value = false; nav.navigate(R.SETTINGS) }
}

/** 打开手动检索面板，清掉上次的勾选。 */
internal class SearchMenuAction(
    private val menuOpen: MutableState<Boolean>,
    private val searchSelection: MutableState<Set<String>>,
    private val manualSearch: MutableState<Boolean>,
) : () -> Unit {
    /**
     * The selection is emptied before manualSearch turns on, so the panel never opens with ticks
     * from an earlier search.
     */
    override fun invoke() { menuOpen.value = false; searchSelection.value = emptySet(); manualSearch.value = true }
}

internal class ClearMenuAction(private val menuOpen: MutableState<Boolean>, private val showClearConfirm: MutableState<Boolean>) : () -> Unit {
    /**
     * Only raises the confirmation flag; nothing is cleared here.
     */
    override fun invoke() { menuOpen.value = false; showClearConfirm.value = true }
}

/** 新对话：有回复或检索在进行、或有待确认的一轮时不开；否则为当前人格开新会话并重新载入页面。 */
internal fun newSession(
    scope: CoroutineScope,
    sending: MutableState<Boolean>,
    retrievalBusy: MutableState<Boolean>,
    pendingStudy: MutableState<PendingStudyTurn?>,
    loading: MutableState<Boolean>,
    errorCode: MutableState<String?>,
    repo: Repo,
    persona: MutableState<PersonaCard>,
    brain: Brain,
    sessionId: MutableState<String?>,
    messages: MutableState<List<ChatMessage>>,
    personas: MutableState<List<PersonaCard>>,
    tokensTotal: MutableState<Int>,
    safetyFlag: MutableState<Boolean>,
    sessionCreatedAt: MutableState<Long>,
    hasCompanionAi: MutableState<Boolean>,
    progressiveStream: MutableState<Boolean>,
    modelName: MutableState<String>,
    providerName: MutableState<String>,
    safetyDismissed: MutableState<Boolean>,
    hiddenIds: MutableState<Set<String>>,
    quoteByMessage: MutableState<Map<String, String>>,
    pendingQuote: MutableState<String?>,
    failedSend: MutableState<Boolean>,
    streamText: MutableState<String>,
    lastCitations: MutableState<List<StudyCitation>>,
    composerCitations: MutableState<List<StudyCitation>>,
    studyNotice: MutableState<String?>,
) {
    // When blocked it returns with no message, so the tap simply does nothing while any of these
    // is active.
    if (sending.value || retrievalBusy.value || pendingStudy.value != null) return
    scope.launch {
        loading.value = true
        // Cleared up front so an earlier error is not shown over the reload.
        errorCode.value = null
        // Runs before loadCompanion so that the data loaded next already refers to the new
        // session.
        withContext(Dispatchers.IO) { loadPersonaSession(repo, persona) }
        val data = loadCompanion(repo, brain)
        // applyData receives the loaded data together with the page holders it writes, including
        // per-turn ones such as streamText, failedSend and pendingStudy.
        applyData(sessionId, messages, persona, personas, tokensTotal, safetyFlag, sessionCreatedAt, hasCompanionAi, progressiveStream, modelName, providerName, safetyDismissed, hiddenIds, quoteByMessage, pendingQuote, errorCode, failedSend, streamText, lastCitations, pendingStudy, composerCitations, studyNotice, data)
        // Reached only after applyData, so the loading indicator covers both session creation and
        // the reload.
        loading.value = false
    }
}

/** ⋮ 菜单的内容：参数按位置原样交给 [CompanionPageMenuContent]。 */
internal fun dropdownContent(
    showPersonas: MutableState<Boolean>, menuOpen: MutableState<Boolean>, showInfo: MutableState<Boolean>,
    scope: CoroutineScope, sending: MutableState<Boolean>, retrievalBusy: MutableState<Boolean>,
    pendingStudy: MutableState<PendingStudyTurn?>, loading: MutableState<Boolean>, errorCode: MutableState<String?>,
    repo: Repo, persona: MutableState<PersonaCard>, brain: Brain, sessionId: MutableState<String?>,
    messages: MutableState<List<ChatMessage>>, personas: MutableState<List<PersonaCard>>, tokensTotal: MutableState<Int>,
    safetyFlag: MutableState<Boolean>, sessionCreatedAt: MutableState<Long>, hasCompanionAi: MutableState<Boolean>,
    progressiveStream: MutableState<Boolean>, modelName: MutableState<String>, providerName: MutableState<String>,
    safetyDismissed: MutableState<Boolean>, hiddenIds: MutableState<Set<String>>, quoteByMessage: MutableState<Map<String, String>>,
    pendingQuote: MutableState<String?>, failedSend: MutableState<Boolean>, streamText: MutableState<String>,
    lastCitations: MutableState<List<StudyCitation>>, composerCitations: MutableState<List<StudyCitation>>,
    studyNotice: MutableState<String?>, nav: NavHostController, searchSelection: MutableState<Set<String>>,
    manualSearch: MutableState<Boolean>, showClearConfirm: MutableState<Boolean>, debugUsageBaseline: MutableState<Int?>,
    input: MutableState<String>, debugFakeArmed: MutableState<Boolean>, stopped: MutableState<Boolean>,
    autoFollow: MutableState<Boolean>, context: Context, sendJob: MutableState<Job?>, lastUserText: MutableState<String>,
    selectedCitations: MutableState<Set<String>>,
): @Composable ColumnScope.() -> Unit = {
    CompanionPageMenuContent(
        showPersonas, menuOpen, showInfo, scope, sending, retrievalBusy, pendingStudy, loading, errorCode, repo, persona,
        brain, sessionId, messages, personas, tokensTotal, safetyFlag, sessionCreatedAt, hasCompanionAi, progressiveStream,
        modelName, providerName, safetyDismissed, hiddenIds, quoteByMessage, pendingQuote, failedSend, streamText,
        lastCitations, composerCitations, studyNotice, nav, searchSelection, manualSearch, showClearConfirm,
        debugUsageBaseline, input, debugFakeArmed, stopped, autoFollow, context, sendJob, lastUserText, selectedCitations,
    )(this)
}
