/*
 * Wraps the new-session step as a () -> Unit object, so it can be passed wherever a click callback
 * is expected. It keeps a reference to each screen state holder plus the repo, brain and coroutine
 * scope. On invoke it first closes the menu, then forwards all of them to newSession. newSession
 * receives the MutableState holders themselves, not their current values, so whatever it writes is
 * seen by every composable that reads them.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState
import com.quadabex.study.ai.Brain
import com.quadabex.study.companion.PersonaCard
import com.quadabex.study.data.ChatMessage
import com.quadabex.study.data.Repo
import com.quadabex.study.review.StudyCitation
import kotlinx.coroutines.CoroutineScope

// Closes the menu and starts a fresh chat session with all screen state.
internal class NewSessionAction(
    private val menuOpen: MutableState<Boolean>,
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
    private val studyNotice: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // menuOpen is the only field not forwarded, so newSession cannot close the menu and this
        // write has to do it.
        menuOpen.value = false
        // Arguments follow the constructor order minus menuOpen. Many share a type, such as
        // MutableState<Boolean>, so reordering them would still compile but would wire up the
        // wrong states.
        newSession(
            scope, sending, retrievalBusy, pendingStudy,
            loading, errorCode, repo, persona, brain,
            sessionId, messages, personas, tokensTotal,
            safetyFlag, sessionCreatedAt, hasCompanionAi,
            progressiveStream, modelName, providerName,
            safetyDismissed, hiddenIds, quoteByMessage,
            pendingQuote, failedSend, streamText,
            lastCitations, composerCitations, studyNotice
        )
    }
}
