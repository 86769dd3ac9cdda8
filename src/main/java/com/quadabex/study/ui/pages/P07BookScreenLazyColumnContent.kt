/*
 * Builds a lazy column's content: one keyed row per loaded question, then a single footer that
 * loads more pages. The class is itself a LazyListScope function, so it can be passed straight in
 * as a LazyColumn content lambda. It holds the shared list, selection, paging and loading state
 * and hands each piece to the row or footer composable that needs it.
 */
package com.quadabex.study.ui.pages

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.quadabex.study.data.QFilter
import com.quadabex.study.data.Question
import com.quadabex.study.data.Repo
import com.quadabex.study.data.SortMode

import kotlinx.coroutines.CoroutineScope

internal class P07BookScreenLazyColumnContent(
    private val list: SnapshotStateList<Question>,
    private val rowActions: BookRowActions,
    private val selectMode: MutableState<Boolean>,
    private val selected: MutableState<Set<String>>,
    private val total: MutableIntState,
    private val requestedOffsets: MutableSet<Int>,
    private val scope: CoroutineScope,
    private val loading: MutableState<Boolean>,
    private val appending: MutableState<Boolean>,
    private val repo: Repo,
    private val pageSize: Int,
    private val filter: MutableState<QFilter>,
    private val sort: MutableState<SortMode>,
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        // Keying by question id keeps each row's state when pages are appended or the list
        // changes; ids must be unique in the list, or Compose throws.
        lazyColumn.items(
            items = list,
            key = { it.id },
            contentType = { "question" },
        ) { question ->
            BookQuestionRow(question, rowActions, selectMode, selected)
        }
        // 列表末尾的页脚，负责分页加载
        lazyColumn.item("footer") {
            // The footer gets all the paging state; the rows get none of it.
            LoadMoreItem(list, total, requestedOffsets, scope, loading, appending, repo, pageSize, filter, sort)
        }
    }
}
