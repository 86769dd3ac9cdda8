/*
 * Reports whether the list is scrolling, paired with the index of the last visible item, or -1
 * when no item is visible.
 */
package com.quadabex.study.ui.pages

import androidx.compose.foundation.lazy.LazyListState

internal class BookScrollPosition(
    private val listState: LazyListState,
) : () -> Pair<Boolean, Int> {
    override fun invoke(): Pair<Boolean, Int> =
        listState.isScrollInProgress to (listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1)
}
