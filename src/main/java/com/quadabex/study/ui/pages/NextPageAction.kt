/*
 * Animates the pager one page past the current index, but only when canNext was true at
 * construction.
 */
package com.quadabex.study.ui.pages

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableIntState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class NextPageAction(
  private val canNext: Boolean,
  private val scope: CoroutineScope,
  private val pagerState: PagerState,
  private val index: MutableIntState,
) : () -> Unit {
  override fun invoke() {
    // The scroll runs in a coroutine because animateScrollToPage suspends.
    if (canNext) scope.launch { pagerState.animateScrollToPage(index.intValue + 1) }
  }
}
