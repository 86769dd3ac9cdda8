package com.quadabex.study.ui.pages

import android.content.Context
import android.net.Uri

/** 解析备份包，异常收进 Result。 */
private fun inspectBackupResult(context: Context, uri: Uri): Result<RestoreInfo> = runCatching { inspectBackup(context, uri) }
