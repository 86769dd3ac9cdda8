/*
 * When invoked as a click callback, this closes the menu, empties the selected search set and
 * switches manualSearch on.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

internal class CloseMenuResetSearchAction(
    private val menuOpen: MutableState<Boolean>,
    private val searchSelection: MutableState<Set<String>>,
    private val manualSearch: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        menuOpen.value = false
        searchSelection.value = emptySet()
        manualSearch.value = true
    }
}
