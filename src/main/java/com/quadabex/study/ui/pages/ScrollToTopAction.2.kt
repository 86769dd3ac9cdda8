package com.quadabex.study.ui.pages

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Scrolls the list to the first item, index 0.
 */
private class ScrollToTopAction(
    private val scope: CoroutineScope,
    private val listState: LazyListState
) : Function0<Unit> {
    override fun invoke() {
        // animateScrollToItem suspends, so invoke returns before the scroll finishes.
        scope.launch {
            listState.animateScrollToItem(0)
        }
    }
}
