/*
 * Fetches the first page of questions for the current filter and sort, together with the matching
 * total. Any thrown exception becomes a failed Result instead of propagating.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState
import com.quadabex.study.data.QFilter
import com.quadabex.study.data.Question
import com.quadabex.study.data.Repo
import com.quadabex.study.data.SortMode

internal fun p07BookScreen2Result(repo: Repo, pageSize: Int, filter: MutableState<QFilter>, sort: MutableState<SortMode>): Result<Pair<List<Question>, Int>> =
    runCatching {
        val page = repo.listQuestions(filter.value, sort.value, pageSize, 0)
        // Only the filter is passed to the count, because the sort changes order, not the total.
        val total = repo.countQuestions(filter.value)
        page to total
    }
