/*
 * Callback that sets contextClosed to true; extra calls keep it true.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

/** Closes the context panel. */
private class CloseContextAction(private val contextClosed: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        contextClosed.value = true
    }
}
