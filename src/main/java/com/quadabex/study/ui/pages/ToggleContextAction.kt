/*
 * Inverts contextOpen on each call, so two calls restore it; for example, false becomes true, then
 * false.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

/** Toggles the context panel. */
private class ToggleContextAction(private val contextOpen: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        contextOpen.value = !contextOpen.value
    }
}
