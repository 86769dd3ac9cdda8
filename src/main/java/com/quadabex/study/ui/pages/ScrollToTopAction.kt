/*
 * Callable that animates a lazy list back to its first item, launched in the given coroutine
 * scope.
 */
package com.quadabex.study.ui.pages

import kotlinx.coroutines.launch

private class ScrollToTopAction(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val listState: androidx.compose.foundation.lazy.LazyListState,
) : () -> Unit {
    override fun invoke() {
        val s = listState
        // animateScrollToItem suspends, so it must run inside a coroutine.
        scope.launch { s.animateScrollToItem(0) }
    }
}
