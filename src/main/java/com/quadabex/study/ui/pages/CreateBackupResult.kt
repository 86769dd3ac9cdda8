/*
 * Runs createBackup with the image toggle's current value and returns any thrown exception as a
 * failed Result instead of propagating it.
 */
package com.quadabex.study.ui.pages

import android.content.Context
import androidx.compose.runtime.MutableState
import com.quadabex.study.data.Repo

internal fun createBackupResult(context: Context, repo: Repo, withImages: MutableState<Boolean>): Result<BackupResult> {
    val out = runCatching { createBackup(context, repo, withImages.value) }
    return out
}
