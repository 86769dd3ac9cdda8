/*
 * Saves the selected understood ids against the latest assistant reply, then reports the outcome
 * through a shared notice. It builds a key from the session and reply ids, closes the
 * confirmation, and saves on the IO dispatcher inside the given scope.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState
import com.quadabex.study.data.ChatMessage
import com.quadabex.study.data.Repo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class P30ConfirmUnderstoodAction(
    private val scope: CoroutineScope,
    private val sessionIdState: MutableState<String>,
    private val messagesState: MutableState<List<ChatMessage>>,
    private val understoodIdsState: MutableState<Set<String>>,
    private val understoodConfirmState: MutableState<Boolean>,
    private val repo: Repo,
    private val studyNoticeState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        val replyId = messagesState.value.lastOrNull { it.role == "assistant" }?.id
        // For session s1 and reply m7, the key is s1:m7:understood.
        val key = "${sessionIdState.value}:$replyId:understood"
        // The selection is copied to a list before launching, so later selection changes don't
        // alter what is saved.
        val ids = understoodIdsState.value.toList()
        understoodConfirmState.value = false
        scope.launch {
            runCatching { withContext(Dispatchers.IO) { repo.confirmUnderstood(key, ids) } }
                .onSuccess { marked ->
                    studyNoticeState.value =
                        if (marked == 0) "本次理解确认已记录" else "已记录 $marked 个知识点的理解进度"
                }.onFailure {
                    studyNoticeState.value = "确认失败，请重试"
                }
        }
    }
}
