/*
 * Marks each listed id mastered one by one; a failing id is skipped and the loop goes on.
 */
package com.quadabex.study.ui.pages

import com.quadabex.study.data.Repo

/** 逐个 id 标已掌握，单条失败不影响其余。 */
internal suspend fun markSelectedMastered(ids: List<String>, repo: Repo) {
    for (id in ids) runCatching { repo.markMastered(id) }
}
