/*
 * Handles confirmation in the clear dialog. It holds every piece of chat screen state that
 * clearAll receives, plus the coroutine scope, repository and brain. When invoked, it first hides
 * the dialog through setShowClearConfirm and then passes all of that to clearAll. Because it
 * implements a no-argument function type, it can be given wherever a plain callback is expected.
 * Its fields exist only to be forwarded, so any state that clearAll should reset has to be added
 * both here and at the call site.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState
import com.quadabex.study.ai.Brain
import com.quadabex.study.companion.PersonaCard
import com.quadabex.study.data.ChatMessage
import com.quadabex.study.data.Repo
import com.quadabex.study.review.StudyCitation
import kotlinx.coroutines.CoroutineScope

/** 确认清空：关弹窗 → clearAll（重置会话态 + 记忆 + 历史）。 */
internal class ClearConfirmAction(
    private val showClearConfirm: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val sending: MutableState<Boolean>,
    private val retrievalBusy: MutableState<Boolean>,
    private val pendingStudy: MutableState<PendingStudyTurn?>,
    private val loading: MutableState<Boolean>,
    private val errorCode: MutableState<String?>,
    private val repo: Repo,
    private val brain: Brain,
    private val sessionId: MutableState<String?>,
    private val messages: MutableState<List<ChatMessage>>,
    private val persona: MutableState<PersonaCard>,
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
        // The dialog flag is set to false before clearAll is called, so the dialog is already
        // dismissed when the reset work begins.
        setShowClearConfirm(showClearConfirm, false)
        // The arguments are positional, so their order must match clearAll's parameter list
        // exactly. Adding, removing or reordering a field here means updating this call in step,
        // or values will land in the wrong parameters.
        clearAll(
            scope, sending, retrievalBusy,
            pendingStudy, loading, errorCode, repo, brain,
            sessionId, messages, persona, personas, tokensTotal, safetyFlag,
            sessionCreatedAt, hasCompanionAi, progressiveStream, modelName, providerName,
            safetyDismissed, hiddenIds, quoteByMessage, pendingQuote,
            failedSend, streamText, lastCitations, composerCitations, studyNotice,
        )
    }
}
