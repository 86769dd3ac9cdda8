/*
 * Closes the manual search panel, leaving the composer's citations and the search selection
 * unchanged.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

internal class P30SearchCloseAction(
    private val manualSearchState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        manualSearchState.value = false
    }
}
