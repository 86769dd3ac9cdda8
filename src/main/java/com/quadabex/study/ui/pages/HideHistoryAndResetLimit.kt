package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/** Leaves the history view and resets the page limit. */
internal class HideHistoryAndResetLimit(
    private val showHistory: MutableState<Boolean>,
    private val pageLimit: MutableIntState,
) : Function0<Unit> {
    /**
     * Both flags change together so leaving history always starts again from the first 50 items.
     */
    override fun invoke() {
        showHistory.value = false
        pageLimit.intValue = 50
    }
}
