/*
 * This callable cancels a pending restore by setting its state to null.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

private class ClearPendingRestoreAction(private val pendingRestore: MutableState<RestoreInfo?>) : () -> Unit {
    override fun invoke() {
        pendingRestore.value = null
    }
}
