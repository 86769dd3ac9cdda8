package com.quadabex.study.ui.pages

import androidx.compose.foundation.pager.PagerState

/**
 * Returns the pager's settled page on each call, ignoring pages passed mid-swipe.
 */
internal class SettledPageProvider(private val pagerState: PagerState) : () -> Int {
    override fun invoke(): Int = pagerState.settledPage
}
