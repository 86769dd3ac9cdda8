/*
 * Writes "[]" as searchHistory; any exception becomes a failed Result.
 */
package com.quadabex.study.ui.pages

import com.quadabex.study.data.Repo

internal fun clearHistoryStore(repo: Repo): Result<Unit> =
    runCatching { repo.settings.putString("searchHistory", "[]") }
