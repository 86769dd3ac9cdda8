/*
 * Marks one question mastered and wraps success or the thrown error in a Result.
 */
package com.quadabex.study.ui.pages

import com.quadabex.study.data.Repo

/** 标一条已掌握；成败原样交回。 */
internal suspend fun markOneMastered(repo: Repo, id: String): Result<Unit> = runCatching {
    repo.markMastered(id)
}
