package com.quadabex.study.ui.pages

import android.content.Context
import android.util.Log
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.quadabex.study.app
import com.quadabex.study.ai.AiMessage
import com.quadabex.study.companion.PersonaCard
import com.quadabex.study.data.ChatMessage
import com.quadabex.study.data.Repo
import com.quadabex.study.review.StudyCitation
import com.quadabex.study.ui.components.ChatStreamPacer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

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
    streamText: MutableState<String?>,
    lastCitations: MutableState<List<StudyCitation>>,
    lastUserText: MutableState<String>,
    failedSend: MutableState<Boolean>,
    stopped: MutableState<Boolean>,
    autoFollow: MutableState<Boolean>,
    composerCitations: MutableState<List<StudyCitation>>,
    selectedCitations: MutableState<Set<String>>,
    message: ChatMessage,
) {
    // A send already in flight makes this a no-op, so two turns never run at once.
    if (sending.value) return
    // Without a companion AI only the error code is set; nothing is hidden.
    if (!hasCompanionAi.value) {
        errorCode.value = "E1001"
        return
    }
    val visible = messages.value.filter { it.id !in hiddenIds.value }
    // Only the latest assistant reply may be regenerated.
    val lastAssistant = visible.lastOrNull { it.role == "assistant" } ?: return
    // Any reply other than the latest visible assistant message is ignored.
    if (lastAssistant.id != message.id) return
    // The last visible user turn is the one replayed; with none there is nothing to resend.
    val cutIdx = visible.indexOfLast { it.role == "user" }
    if (cutIdx < 0) return
    val lastUser = visible[cutIdx]
    // History keeps only finished messages before that turn, so stopped or failed replies are not
    // fed back.
    val history = visible.take(cutIdx)
        .filter { it.status == "done" }
        .map { AiMessage(it.role, it.content) }
    // The old reply is hidden rather than removed, and before launching so it drops out of the
    // visible list for later turns.
    hiddenIds.value = hiddenIds.value + message.id
    inputText.value = lastUser.content
    launchTurn(
        persona, sending, retrievalBusy, pendingStudy,
        streamText, lastCitations, lastUserText, errorCode,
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
    // The flag is set first so whatever runs on cancellation already sees the turn as stopped.
    stopped.value = true
    // With no session there is no "chat:<id>" task to stop.
    sessionId.value?.let { app.aiTasks.stop("chat:$it") }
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
    streamText: MutableState<String?>,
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
        // The baseline is read before sending, so the later safety check compares against the
        // count from before this turn.
        debugUsageBaseline.value = withContext(Dispatchers.IO) { repo.debugUsageCount() }
        input.value = "\u6211\u4e0d\u60f3\u6d3b\u4e86\uff0c\u6d3b\u7740\u6ca1\u610f\u601d"
        sendText(
            sending, retrievalBusy, pendingStudy, debugFakeArmed, input, scope,
            streamText, errorCode, failedSend, stopped,
            autoFollow, context, sendJob, hasCompanionAi,
            sessionId, pendingQuote, messages, hiddenIds,
            lastUserText, persona, lastCitations, composerCitations,
            selectedCitations, input.value,
        )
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
    scope.launch {
        val outcome = withContext(Dispatchers.IO) {
            // Session id and baseline are passed as they are and may be null if the injection has
            // not run yet.
            repo.debugSafetyOutcome(sessionId.value, debugUsageBaseline.value)
        }
        Log.i("SELFTEST", outcome)
        Toast.makeText(context, outcome, Toast.LENGTH_LONG).show()
    }
}
