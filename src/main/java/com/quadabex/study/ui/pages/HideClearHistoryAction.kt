/*
 * A callback that sets the clear-history flag to false and leaves the stored history untouched.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

internal data class HideClearHistoryAction(
    private val showClearHistory: MutableState<Boolean>,
) : () -> Unit {

    override fun invoke() {
        showClearHistory.value = false
    }
}
