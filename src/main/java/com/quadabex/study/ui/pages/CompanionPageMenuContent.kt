/*
 * Builds the entries of the chat page's three-dot dropdown menu. The page creates this class with
 * its shared MutableState holders, the repository, the Brain, the navigation controller, a
 * coroutine scope and a Context. invoke then emits one DropdownMenuItem per entry, in a fixed
 * order. Each entry pairs a Text label with a separate action object, and that object is handed
 * only the states it needs. Clicks therefore write into state the page owns, not into anything
 * local to the menu.
 */
package com.quadabex.study.ui.pages

import android.content.Context

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController

import com.quadabex.study.ai.Brain
import com.quadabex.study.companion.PersonaCard
import com.quadabex.study.data.ChatMessage
import com.quadabex.study.data.Repo
import com.quadabex.study.review.StudyCitation

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/** Three-dot 下拉菜单各项。 */
internal class CompanionPageMenuContent(
    private val showPersonas: MutableState<Boolean>,
    private val menuOpen: MutableState<Boolean>,
    private val showInfo: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val sending: MutableState<Boolean>,
    private val retrievalBusy: MutableState<Boolean>,
    private val pendingStudy: MutableState<PendingStudyTurn?>,
    private val loading: MutableState<Boolean>,
    private val errorCode: MutableState<String?>,
    private val repo: Repo,
    private val persona: MutableState<PersonaCard>,
    private val brain: Brain,
    private val sessionId: MutableState<String?>,
    private val messages: MutableState<List<ChatMessage>>,
    private val personas: MutableState<List<PersonaCard>>,
    private val tokensTotal: MutableState<Int>,
    private val safetyFlag: MutableState<Boolean>,
    private val sessionCreatedAt: MutableState<Long>,
    private val hasCompanionAi: MutableState<Boolean>,
    private val progressiveStream: MutableState<Boolean>,
    private val modelName: MutableState<String>,
    private val providerName: MutableState<String>,
    private val safetyDismissed: MutableState<Boolean>,
    private val hiddenIds: MutableState<Set<String>>,
    private val quoteByMessage: MutableState<Map<String, String>>,
    private val pendingQuote: MutableState<String?>,
    private val failedSend: MutableState<Boolean>,
    private val streamText: MutableState<String>,
    private val lastCitations: MutableState<List<StudyCitation>>,
    private val composerCitations: MutableState<List<StudyCitation>>,
    private val studyNotice: MutableState<String?>,
    private val nav: NavHostController,
    private val searchSelection: MutableState<Set<String>>,
    private val manualSearch: MutableState<Boolean>,
    private val showClearConfirm: MutableState<Boolean>,
    private val debugUsageBaseline: MutableState<Int?>,
    private val input: MutableState<String>,
    private val debugFakeArmed: MutableState<Boolean>,
    private val stopped: MutableState<Boolean>,
    private val autoFollow: MutableState<Boolean>,
    private val context: Context,
    private val sendJob: MutableState<Job?>,
    private val lastUserText: MutableState<String>,
    private val selectedCitations: MutableState<Set<String>>
) {
    // Runs inside the dropdown's content lambda, so it recomposes whenever the menu recomposes.
    // Because the menu items are emitted in call order, they appear top to bottom as written here.
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        val personasText: @Composable () -> Unit = { Text("切换角色") }
        // Keyed on the showPersonas state object, so the handler is rebuilt only if the page
        // supplies a different holder. Reads of .value still see the current flag, because the
        // captured holder is the same reference.
        val personasClick = remember(showPersonas) { TogglePersonasMenu(menuOpen, showPersonas) }
        DropdownMenuItem(text = personasText, onClick = personasClick)
        val infoText: @Composable () -> Unit = { Text("会话信息") }
        // Not keyed, so the first-built handler and the holders it captured are kept for the life
        // of this composition.
        val infoClick = remember { ShowInfoMenu(menuOpen, showInfo) }
        DropdownMenuItem(text = infoText, onClick = infoClick)

        val studyText: @Composable () -> Unit = { Text("新对话") }
        // Not remembered, so a new handler is constructed on every recomposition. It receives the
        // session, message, persona, model, safety, streaming, quote and citation states, so a
        // single click can reach all of them together.
        val studyClick = NewSessionAction(
            menuOpen, scope, sending, retrievalBusy, pendingStudy, loading, errorCode,
            repo, persona, brain, sessionId, messages, personas, tokensTotal,
            safetyFlag, sessionCreatedAt, hasCompanionAi, progressiveStream, modelName,
            providerName, safetyDismissed, hiddenIds, quoteByMessage, pendingQuote,
            failedSend, streamText, lastCitations, composerCitations, studyNotice
        )
        // The action object works as onClick only because it is a () -> Unit.
        DropdownMenuItem(text = studyText, onClick = studyClick)

        val navigateText: @Composable () -> Unit = { Text("设置") }
        // Also rebuilt on every recomposition. It holds the NavHostController and the menu-open
        // flag.
        val navigateClick = NavigateMenuAction(nav, menuOpen)
        DropdownMenuItem(text = navigateText, onClick = navigateClick)
        val searchText: @Composable () -> Unit = { Text("搜索资料") }
        // Receives the search selection set and the manual-search flag, along with menuOpen.
        val searchClick = remember { SearchMenuAction(menuOpen, searchSelection, manualSearch) }
        DropdownMenuItem(text = searchText, onClick = searchClick)
        val clearText: @Composable () -> Unit = { Text("清空对话") }
        // Clearing is routed through the showClearConfirm flag, so this click only sets state for
        // a confirmation step rather than clearing messages here.
        val clearClick = remember { ClearMenuAction(menuOpen, showClearConfirm) }
        DropdownMenuItem(text = clearText, onClick = clearClick)
    }
}
