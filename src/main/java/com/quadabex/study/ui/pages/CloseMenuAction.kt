/*
 * Sets the shared menuOpen state to false whenever this callback is invoked.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

internal class CloseMenuAction(
    private val menuOpen: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        menuOpen.value = false
    }
}
