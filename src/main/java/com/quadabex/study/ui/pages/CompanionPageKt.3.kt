package com.quadabex.study.ui.pages

import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.quadabex.study.ai.AiMessage
import com.quadabex.study.companion.PersonaCard
import com.quadabex.study.data.ChatMessage
import com.quadabex.study.review.StudyCitation
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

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
    sending.value = true
    streamText.value = ""
    errorText.value = null
    showRetry.value = false
    stopped.value = false
    debugRunning.value = true

    val fake = "这是一段本地假流：每 60 毫秒吐出一个字，只用于验证「停止生成」按钮，不会发网络请求，也不会写入数据库。"
    val job =
        scope.launch {
            try {
                var i = 0
                while (i < fake.length) {
                    delay(60)
                    // Checked after each 60 ms delay, so a stop takes effect within one tick and
                    // no further character is appended after it.
                    if (stopped.value) break
                    streamText.value = streamText.value + fake[i]
                    i++
                }
            } finally {
                // 无论是否停止，结束后都清空已输出内容
                streamText.value = ""
                // This finally block runs on normal end, stop and cancellation alike, so the
                // sending flag and the job slot are never left set.
                sending.value = false
                sendJob.value = null
                if (stopped.value) {
                    Toast.makeText(context, "假流已停止（未发网络、未落库）", Toast.LENGTH_SHORT).show()
                }
            }
        }
    sendJob.value = job
}

private fun sendText(
    busy: MutableState<Boolean>,
    blocked: MutableState<Boolean>,
    pendingTurn: MutableState<PendingStudyTurn?>,
    optionFlag: MutableState<Boolean>,
    draft: MutableState<String>,
    scope: kotlinx.coroutines.CoroutineScope,
    outputText: MutableState<String>,
    errorText: MutableState<String?>,
    sendingFlag: MutableState<Boolean>,
    streamingFlag: MutableState<Boolean>,
    doneFlag: MutableState<Boolean>,
    context: android.content.Context,
    sendJob: MutableState<Job?>,
    ready: MutableState<Boolean>,
    sessionId: MutableState<String?>,
    topic: MutableState<String?>,
    messages: MutableState<List<ChatMessage>>,
    hiddenIds: MutableState<Set<String>>,
    lastPrompt: MutableState<String>,
    persona: MutableState<PersonaCard>,
    citations: MutableState<List<StudyCitation>>,
    sources: MutableState<List<StudyCitation>?>,
    excludedIds: MutableState<Set<String>>,
    text: String,
) {
    // 生成中、被阻塞或有待确认的轮次时不发送
    if (busy.value || blocked.value) return
    if (pendingTurn.value != null) {
        return
    }

    // Input is trimmed and capped at 500 characters, so whitespace-only input sends nothing.
    val clipped = text.trim().take(500)
    if (clipped.isEmpty()) return
    if (!ready.value) {
        errorText.value = "E1001"
        return
    }
    // Without a session id the send is dropped silently, with no error text.
    sessionId.value ?: return
    val focus = topic.value
    // Hidden messages and messages not yet done are left out of the model context.
    val history =
        messages.value
            .filter { m -> m.id !in hiddenIds.value }
            .filter { m -> m.status == "done" }
            .map { m -> AiMessage(m.role, m.content) }
    // The topic, cut to 40 characters, is added only to the model prompt. For example, topic X and
    // text Y give 关于「X」 then a newline then Y.
    val finalQuestion = if (!focus.isNullOrBlank()) "关于「${focus.take(40)}」\n${clipped}" else clipped
    // The text is kept without the topic prefix, so the retry fallback adds no duplicate prefix.
    lastPrompt.value = clipped
    draft.value = ""
    // A topic applies to one send only.
    topic.value = null
    launchTurn(
        persona = persona,
        busy = busy,
        blocked = blocked,
        pendingTurn = pendingTurn,
        sessionId = sessionId,
        citations = citations,
        outputText = outputText,
        errorText = errorText,
        sendingFlag = sendingFlag,
        streamingFlag = streamingFlag,
        doneFlag = doneFlag,
        sources = sources,
        excludedIds = excludedIds,
        messages = history,
        prompt = finalQuestion,
        displayText = clipped,
        topic = focus,
    )
}

private fun retryLast(
    snapshot: com.quadabex.study.ai.AiTaskSnapshot?,
    busy: MutableState<Boolean>,
    ready: MutableState<Boolean>,
    errorText: MutableState<String?>,
    messages: MutableState<List<ChatMessage>>,
    hiddenIds: MutableState<Set<String>>,
    lastPrompt: MutableState<String>,
    blocked: MutableState<Boolean>,
    pendingTurn: MutableState<PendingStudyTurn?>,
    optionFlag: MutableState<Boolean>,
    draft: MutableState<String>,
    scope: kotlinx.coroutines.CoroutineScope,
    outputText: MutableState<String>,
    sendingFlag: MutableState<Boolean>,
    streamingFlag: MutableState<Boolean>,
    doneFlag: MutableState<Boolean>,
    context: android.content.Context,
    sendJob: MutableState<Job?>,
    sessionId: MutableState<String?>,
    topic: MutableState<String?>,
    persona: MutableState<PersonaCard>,
    citations: MutableState<List<StudyCitation>>,
    sources: MutableState<List<StudyCitation>?>,
    excludedIds: MutableState<Set<String>>,
    messageArtifacts: MutableState<Map<String, String>>,
) {
    if (busy.value) return
    if (!ready.value) {
        errorText.value = "E1001"
        return
    }
    val all = messages.value.filter { m -> m.id !in hiddenIds.value }
    val lastUser = all.indexOfLast { m -> m.role == "user" }
    // With no visible user message, the last prompt is resent as new input; if it is blank,
    // sendText does nothing.
    if (lastUser < 0) {
        sendText(
            busy,
            blocked,
            pendingTurn,
            optionFlag,
            draft,
            scope,
            outputText,
            errorText,
            sendingFlag,
            streamingFlag,
            doneFlag,
            context,
            sendJob,
            ready,
            sessionId,
            topic,
            messages,
            hiddenIds,
            lastPrompt,
            persona,
            citations,
            sources,
            excludedIds,
            lastPrompt.value,
        )
        return
    }
    val user = all[lastUser]
    // Only messages before the last user message form the history, so the reply being retried and
    // anything after it are not sent again.
    val history =
        all.take(lastUser)
            .filter { m -> m.status == "done" }
            .map { m -> AiMessage(m.role, m.content) }
    // The topic for a retry comes from the artifact stored under that user message's id, not from
    // the current topic state.
    val focus = messageArtifacts.value[user.id]
    val finalQuestion = if (!focus.isNullOrBlank()) "关于「${focus.take(40)}」\n${user.content}" else user.content
    lastPrompt.value = user.content
    // 快照里的人设只有与当前人设同一 id 时才沿用，否则用当前人设
    val resumePersona =
        snapshot?.artifacts?.get("persona")?.let { raw ->
            runCatching { PersonaCard.fromJson(raw) }.getOrNull()
        }?.takeIf { card -> card.id == persona.value.id } ?: persona.value
    launchTurn(
        persona = persona,
        busy = busy,
        blocked = blocked,
        pendingTurn = pendingTurn,
        sessionId = sessionId,
        citations = citations,
        outputText = outputText,
        errorText = errorText,
        sendingFlag = sendingFlag,
        streamingFlag = streamingFlag,
        doneFlag = doneFlag,
        sources = sources,
        excludedIds = excludedIds,
        messages = history,
        prompt = finalQuestion,
        displayText = null,
        topic = null,
        resumePersona = resumePersona,
    )
}
