/*
 * Wraps askUndoMerge as a callback that takes no arguments. It captures the scope, the repo and
 * the more-panel, toast and undo states, and passes them to askUndoMerge unchanged on every
 * invoke.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState
import com.quadabex.study.data.Repo
import kotlinx.coroutines.CoroutineScope

/** 撤销最近一次合并。 */
internal class AskUndoMergeAction(
    private val scope: CoroutineScope,
    private val showMore: MutableState<Boolean>,
    private val repo: Repo,
    private val toast: MutableState<String?>,
    private val mergeUndo: MutableState<MergeUndoUi?>,
) : () -> Unit {
    override fun invoke() = askUndoMerge(scope, showMore, repo, toast, mergeUndo)
}
