/*
 * This callable runs a restore of one inspected backup. It clears the pending request and refuses
 * to start while busy. Then it restores on the IO dispatcher and reports either a success message
 * with the snapshot taken before the restore or an error.
 */
package com.quadabex.study.ui.pages

import android.content.Context
import androidx.compose.runtime.MutableState
import com.quadabex.study.data.Repo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private class RestoreAction(
    private val scope: CoroutineScope,
    private val pendingRestore: MutableState<RestoreInfo?>,
    private val busy: MutableState<Boolean>,
    private val errorMsg: MutableState<String?>,
    private val status: MutableState<String?>,
    private val context: Context,
    private val repo: Repo,
    private val info: RestoreInfo,
    private val restoredMessage: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        pendingRestore.value = null
        // The pending request is cleared before the busy check, so a rejected repeat call still
        // dismisses the prompt.
        if (busy.value) return
        busy.value = true; errorMsg.value = null; status.value = "正在恢复…"
        scope.launch {
            val res = withContext(Dispatchers.IO) {
                runCatching { performRestore(context, repo, info) }
            }
            // busy and status are reset before branching, so they clear whether the restore
            // succeeded or threw.
            busy.value = false; status.value = null
            res.onSuccess {
                restoredMessage.value = "${it.message}\n恢复前快照：${it.snapshot}"
            }.onFailure {
                errorMsg.value = "恢复失败：${it.message ?: "备份包损坏"}。现有数据没有被改动。"
            }
        }
    }
}
