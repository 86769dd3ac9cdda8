/*
 * Handles the import dialog's confirm click, and the mode captured at construction picks the path.
 * Restore mode only raises a second confirmation flag. Any other mode runs doImport at once with
 * the dialog's text, error, mode, confirmation and tick state.
 */
package com.quadabex.study.ui.pages

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.quadabex.study.data.Repo

import kotlinx.coroutines.CoroutineScope

/** 导入弹窗确认点击：恢复模式先弹出二次确认，否则直接导入 */
class ImportModeConfirmClick(private val mode: String,
                             private val confirmImport: MutableState<Boolean>,
                             private val scope: CoroutineScope,
                             private val importText: MutableState<String>,
                             private val importErr: MutableState<String?>,
                             private val repo: Repo,
                             private val context: Context,
                             private val importMode: MutableState<String?>,
                             private val tick: MutableIntState) : () -> Unit {
    override fun invoke() {
        // In restore mode doImport is not called here; this branch only sets confirmImport to
        // true, so a change of mode needs a new instance.
        if (mode == "restore") confirmImport.value = true
        else doImport(scope, importText, importErr, repo, context, importMode, confirmImport, tick)
    }
}
