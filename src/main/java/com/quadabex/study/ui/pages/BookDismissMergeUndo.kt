/*
 * Clears the pending merge-undo state by setting it to null; it is used as a plain no-argument
 * callback.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

internal class BookDismissMergeUndo(
    private val mergeUndo: MutableState<MergeUndoUi?>,
) : () -> Unit {
    override fun invoke() {
        mergeUndo.value = null
    }
}
