/*
 * Cancel handler for the delete confirmation: it only sets confirmDelete to false, leaving the
 * question and navigation untouched.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

internal class DismissConfirmAction(private val confirmDelete: MutableState<Boolean>) : Function0<Unit> {
    override fun invoke() {
        setConfirmDelete(this@DismissConfirmAction.confirmDelete, false)
    }

}
