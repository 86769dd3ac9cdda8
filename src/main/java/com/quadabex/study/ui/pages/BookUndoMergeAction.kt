/*
 * Binds one merge-undo record to the scope, repository and UI state, so undoing it can be passed
 * around as a no-argument callback. Calling it forwards everything to doUndoMerge.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.quadabex.study.data.Repo
import kotlinx.coroutines.CoroutineScope

/**
 * undoUi is fixed at construction, so each instance always acts on the record it was built with.
 */
internal class BookUndoMergeAction(
    private val undoUi: MergeUndoUi,
    private val scope: CoroutineScope,
    private val mergeUndo: MutableState<MergeUndoUi?>,
    private val repo: Repo,
    private val toast: MutableState<String?>,
    private val tick: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        doUndoMerge(scope = scope, mergeUndo = mergeUndo, repo = repo, toast = toast, tick = tick, undoUi = undoUi)
    }
}
