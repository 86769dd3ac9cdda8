/*
 * Wraps runBackup as a no-argument click callback by capturing every argument it needs as a
 * constructor field.
 */
package com.quadabex.study.ui.pages

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.quadabex.study.data.Repo
import kotlinx.coroutines.CoroutineScope

/**
 * 备份点击回调 —— 调用 runBackup。
 */
internal class RunBackupAction(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val errorMsg: MutableState<String?>,
    private val restoredMessage: MutableState<String?>,
    private val status: MutableState<String?>,
    private val context: Context,
    private val repo: Repo,
    private val withImages: MutableState<Boolean>,
    private val tick: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        // The arguments are passed through unchanged and in constructor order, and because they
        // are state holders rather than copied values, runBackup works with their contents as they
        // are at click time.
        runBackup(scope, busy, errorMsg, restoredMessage, status, context, repo, withImages, tick)
    }
}
