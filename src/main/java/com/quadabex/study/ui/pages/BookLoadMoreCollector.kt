/*
 * Collects pairs of (scroll in progress, last visible item index), such as those
 * BookScrollPosition produces, and asks loadMore for the next page when they fit. The list,
 * offsets, loading flags, repository, page size, filter and sort are passed through to loadMore
 * unchanged, so this collector only decides when a fetch starts.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.quadabex.study.data.QFilter
import com.quadabex.study.data.Question
import com.quadabex.study.data.Repo
import com.quadabex.study.data.SortMode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

internal class BookLoadMoreCollector<T>(
    private val list: SnapshotStateList<Question>,
    private val total: MutableIntState,
    private val requestedOffsets: MutableSet<Int>,
    private val scope: CoroutineScope,
    private val loading: MutableState<Boolean>,
    private val appending: MutableState<Boolean>,
    private val repo: Repo,
    private val pageSize: Int,
    private val filter: MutableState<QFilter>,
    private val sort: MutableState<SortMode>,
) : FlowCollector<Pair<Boolean, Int>> {
    override suspend fun emit(pair: Pair<Boolean, Int>) {
        val (scrolling, lastIndex) = pair
        // Load the next page once scrolling stops near the end of the loaded items
        if (!scrolling && lastIndex >= 0 && lastIndex >= list.size - 4 && list.size < total.intValue) {
            loadMore(list, requestedOffsets, scope, loading, appending, total, repo, pageSize, filter, sort)
        }
    }
}
