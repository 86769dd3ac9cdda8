/*
 * Soft-deletes one id and returns success or the caught error as a Result.
 */
package com.quadabex.study.ui.pages

import com.quadabex.study.data.Repo

/** 软删一条；成败原样交回。 */
internal suspend fun softDeleteOne(repo: Repo, id: String): Result<Unit> = runCatching {
    repo.softDelete(id)
}
