/*
 * Parses a picked backup zip on the IO dispatcher while showing busy and a status, then publishes
 * the parsed info or an error message.
 */
package com.quadabex.study.ui.pages

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun readBackupZip(
    busy: MutableState<Boolean>,
    errorMsg: MutableState<String?>,
    status: MutableState<String?>,
    context: Context,
    uri: Uri,
    pendingRestore: MutableState<RestoreInfo?>,
) {
    busy.value = true
    errorMsg.value = null
    status.value = "正在校验备份包…"

    // Resolves to the Context/Uri overload, not a recursive call.
    val parsed = withContext(Dispatchers.IO) { readBackupZip(context, uri) }

    // Cleared before branching, so success and failure both leave them reset.
    busy.value = false
    status.value = null

    parsed.onSuccess { info ->
        pendingRestore.value = info
    }.onFailure { e ->
        errorMsg.value = "读取备份失败：${e.message ?: "这个文件不是无悔的备份包"}"
    }
}
