/*
 * Switches showHistory on and sets the page limit back to 50, the same step IncreasePageLimit adds
 * per call.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class ShowHistoryAndResetLimit(
    private val showHistory: MutableState<Boolean>,
    private val pageLimit: MutableIntState,
) : Function0<Unit> {
    override fun invoke() {
        showHistory.value = true
        pageLimit.intValue = 50
    }
}
