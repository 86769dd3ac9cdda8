/*
 * Dismiss handler that only resets the clear-memory confirmation flag and leaves memory untouched.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

internal class ClearConfirmDismiss(private val clearConfirm: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        clearConfirm.value = false
    }
}
