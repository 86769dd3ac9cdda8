/*
 * Fetches one page of questions with the current filter and sort, turning any failure into an
 * empty page.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

import com.quadabex.study.data.QFilter
import com.quadabex.study.data.Question
import com.quadabex.study.data.Repo
import com.quadabex.study.data.SortMode

/** 按当前筛选与排序取一页；出错时返回空列表。 */
internal suspend fun loadMoreQuestions(
    repo: Repo,
    pageSize: Int,
    offset: Int,
    filter: MutableState<QFilter>,
    sort: MutableState<SortMode>,
): List<Question> = runCatching {
    // Both states are read when this runs, so the page matches whatever filter and sort are
    // current at that moment.
    repo.listQuestions(filter.value, sort.value, pageSize, offset)
}.getOrElse { emptyList() }
