/*
 * Callback that sets attachOpen to true; extra calls change nothing further.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

/** Opens the attachment UI. */
private class OpenAttachAction(private val attachOpen: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        attachOpen.value = true
    }
}
