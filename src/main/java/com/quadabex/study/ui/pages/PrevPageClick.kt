/*
 * Back-button handler that, only when told going back is allowed, launches an animated pager
 * scroll one page back.
 */
package com.quadabex.study.ui.pages

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class PrevPageClick(
    private val canPrev: Boolean,
    private val scope: CoroutineScope,
    private val pagerState: PagerState,
    private val indexState: MutableIntState
) : () -> Unit {
    override fun invoke() {
        if (canPrev) {
            // The scroll suspends, so it runs in the given scope; the target comes from
            // indexState, e.g. index 3 scrolls to page 2.
            scope.launch { pagerState.animateScrollToPage(indexState.intValue - 1) }
        }
    }
}
