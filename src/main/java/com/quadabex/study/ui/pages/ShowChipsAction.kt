/*
 * Callback that sets chipsVisible to true; it never hides them, and repeated calls keep them
 * shown.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

/** Shows the suggestion chips. */
private class ShowChipsAction(private val chipsVisible: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        chipsVisible.value = true
    }
}
