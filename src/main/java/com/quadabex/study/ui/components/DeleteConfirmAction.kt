package com.quadabex.study.ui.components

import androidx.compose.runtime.MutableState

// Clears the pending delete id, closing the delete confirmation.
private class DeleteConfirmAction(
    private val deleteId: MutableState<String?>,
) : () -> Unit {
    /**
     * Calling this again does no harm, since writing null again leaves the state the same.
     */
    override fun invoke(): Unit {
        deleteId.value = null
    }
}
