/*
 * Soft-deletes each listed id in turn, ignoring any per-id failure.
 */
package com.quadabex.study.ui.pages

import com.quadabex.study.data.Repo

/** 逐个 id 软删，单条失败不影响其余。 */
internal suspend fun deleteSelectedIds(ids: List<String>, repo: Repo) {
    for (id in ids) runCatching { repo.softDelete(id) }
}
