/*
 * Takes the first not-undone entry among up to 50 merge logs and builds its undo data with a short
 * digest.
 */
package com.quadabex.study.ui.pages

import com.quadabex.study.data.Repo

/** 查最近一条未撤销的合并记录并拼好摘要（摘要只显示前 20 字）。 */
internal suspend fun undoMergeLookup(repo: Repo): Result<MergeUndoUi?> = runCatching {
    val log = repo.mergeLogs(limit = 50).firstOrNull { !it.undone }
    if (log == null) {
        null
    } else {
        // Falls back to the raw stem if the plain-text lookup fails.
        val text = runCatching { repo.plainOf(log.mergedStem) }.getOrDefault(log.mergedStem)
        val digest = text.replace('\n', ' ').trim().let {
            // Newlines are already spaces here; a 25-character text keeps 20 characters plus an
            // ellipsis.
            if (it.length > 20) it.take(20) + "…" else it
        }
        MergeUndoUi(log.id, digest, log.createdAt)
    }
}
