/*
 * Writes any given mode straight into the shared view-mode state, with no range check.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableIntState

private class ViewModeSetter(
    private val viewModeState: MutableIntState,
) : (Int) -> Unit {
    override fun invoke(mode: Int) {
        viewModeState.intValue = mode
    }
}
