package com.quadabex.study.ui.pages

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import com.quadabex.study.ai.Brain
import com.quadabex.study.companion.PersonaCard
import com.quadabex.study.data.ChatMessage
import com.quadabex.study.data.Repo
import com.quadabex.study.review.StudyCitation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
@OptIn(ExperimentalMaterial3Api::class)
fun P30CompanionScreen(repo: Repo, brain: Brain, jumpToFeedbackMode: Boolean = false, jumpToSessionId: String? = null, onJumpConsumed: () -> Unit = {}) {
    // State is kept with remember, so it survives recomposition but not a configuration change or
    // leaving the screen.
    val persona = remember { mutableStateOf(PersonaCard()) }
    val sessionId = remember { mutableStateOf("") }
    val messages = remember { mutableStateOf<List<ChatMessage>>(emptyList()) }
    val personas = remember { mutableStateOf<List<PersonaCard>>(emptyList()) }
    val tokensTotal = remember { mutableStateOf(0) }
    val safetyFlag = remember { mutableStateOf(false) }
    val sessionCreatedAt = remember { mutableStateOf(0L) }
    val hasCompanionAi = remember { mutableStateOf(false) }
    val progressiveStream = remember { mutableStateOf(true) }
    val modelName = remember { mutableStateOf("gemini-2.5-flash") }
    val providerName = remember { mutableStateOf("google") }
    val safetyDismissed = remember { mutableStateOf(false) }
    val hiddenIds = remember { mutableStateOf<Set<String>>(emptySet()) }
    val quoteByMessage = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    val pendingQuote = remember { mutableStateOf("") }
    val errorCode = remember { mutableStateOf<String?>(null) }
    val failedSend = remember { mutableStateOf(false) }
    val streamText = remember { mutableStateOf("") }
    val lastCitations = remember { mutableStateOf<List<StudyCitation>>(emptyList()) }
    val composerCitations = remember { mutableStateOf<List<StudyCitation>>(emptyList()) }
    val pendingStudyTurn = remember { mutableStateOf<PendingStudyTurn?>(null) }
    val studyContextNotice = remember { mutableStateOf("") }
    // Coroutines launched from this scope are cancelled when the screen leaves composition, so a
    // load that is still running is dropped.
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    val streaming = remember { mutableStateOf(false) }
    // Starts true so the screen shows its loading state until the first load completes.
    val loading = remember { mutableStateOf(true) }
    val historyLoading = remember { mutableStateOf(false) }
    val memoryOpen = remember { mutableStateOf(false) }
    val catchUp = remember { mutableStateOf<CatchUpUi?>(null) }
    val personaOpen = remember { mutableStateOf(false) }
    val showEditDialog = remember { mutableStateOf(false) }
    val showDeleteDialog = remember { mutableStateOf(false) }
    val showHistorySheet = remember { mutableStateOf(false) }

    // Starts a fresh session for the current persona, unless a reply or a study turn is still in progress.
    fun newSession() {
        if (busy.value || streaming.value || pendingStudyTurn.value != null) return
        scope.launch {
            loading.value = true
            // Clears any earlier error so it isn't shown while the new session loads.
            errorCode.value = null
            // withContext suspends until the repository work on the IO dispatcher finishes, so
            // loadCompanion always runs after the persona session has been loaded.
            withContext(Dispatchers.IO) { loadPersonaSession(repo, persona) }
            val companionData = loadCompanion(repo, brain)
            // Every state holder is passed in so that one load result updates the whole screen in
            // a single step.
            applyData(sessionId, messages, persona, personas, tokensTotal, safetyFlag, sessionCreatedAt, hasCompanionAi, progressiveStream, modelName, providerName, safetyDismissed, hiddenIds, quoteByMessage, pendingQuote, errorCode, failedSend, streamText, lastCitations, pendingStudyTurn, composerCitations, studyContextNotice, companionData)
            loading.value = false
        }
    }

}
