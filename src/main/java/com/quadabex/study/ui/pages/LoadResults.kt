/*
 * Builds one result row per practice item of the set, returning any thrown failure inside the
 * Result instead of throwing.
 */
package com.quadabex.study.ui.pages

import com.quadabex.study.data.Repo

internal suspend fun loadResults(repo: Repo, setId: String): Result<List<ResultView>> = runCatching {
    repo.practiceItems(setId).map { it ->
        ResultView(
            it.orderNo,
            stemOfItem(repo, it),
            it.correct,
        )
    }
}
