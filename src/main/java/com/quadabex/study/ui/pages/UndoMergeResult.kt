/*
 * Undoes the merge with ui.id and returns the repository's Boolean or the caught error.
 */
package com.quadabex.study.ui.pages

import com.quadabex.study.data.Repo

/** 撤销合并，把结果原样交回（含 Throwable）。 */
internal suspend fun undoMergeResult(repo: Repo, ui: MergeUndoUi): Result<Boolean> = runCatching {
    repo.undoMerge(ui.id)
}
