/*
 * Confirms a new chat by closing the confirmation at once. It then creates a fresh question
 * session on the IO dispatcher and loads its messages. Back in the scope's context, it replaces
 * the page's session and messages and clears the error, failed-send flag, streamed text, hidden
 * ids and quotes. If creation or loading throws, only the confirmation flag has changed.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState
import com.quadabex.study.data.ChatMessage
import com.quadabex.study.data.ChatSession
import com.quadabex.study.data.Repo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 确认「新聊天」：为本题新建会话，成功后重置聊天页的各项状态。 */
internal class StartNewChatAction(
    private val scope: CoroutineScope,
    private val confirmNewState: MutableState<Boolean>,
    private val repo: Repo,
    private val questionId: String,
    private val sessionState: MutableState<ChatSession?>,
    private val messagesState: MutableState<List<ChatMessage>>,
    private val errorCodeState: MutableState<String?>,
    private val failedSendState: MutableState<Boolean>,
    private val streamTextState: MutableState<String>,
    private val hiddenIdsState: MutableState<Set<String>>,
    private val quoteByMessageState: MutableState<Map<String, String>>,
    private val pendingQuoteState: MutableState<String?>,
    private val chipsVisibleState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // This is cleared before the coroutine starts, so the confirmation closes even if creating
        // the session later fails.
        confirmNewState.value = false
        scope.launch {
            val created = withContext(Dispatchers.IO) {
                runCatching {
                    val s = repo.createSession(questionId, kind = "question", title = "本题答疑")
                    // Session and messages are returned as a pair, so the UI takes both or
                    // neither. The messages are read back from the repo rather than assumed empty.
                    s to repo.messages(s.id)
                }.getOrNull()
            }
            if (created != null) {
                sessionState.value = created.first
                messagesState.value = created.second
                errorCodeState.value = null
                failedSendState.value = false
                streamTextState.value = ""
                hiddenIdsState.value = emptySet()
                quoteByMessageState.value = emptyMap()
                pendingQuoteState.value = null
                // Chips are made visible again for the new session.
                chipsVisibleState.value = true
            }
        }
    }
}
