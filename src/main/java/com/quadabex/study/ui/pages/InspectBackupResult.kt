package com.quadabex.study.ui.pages

import android.content.Context
import android.net.Uri

/** 解析备份包，异常收进 Result。 */
internal fun readBackupZip(context: Context, uri: Uri): Result<RestoreInfo> = runCatching { inspectBackup(context, uri) }
