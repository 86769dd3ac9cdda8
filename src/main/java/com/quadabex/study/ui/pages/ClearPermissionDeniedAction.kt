/*
 * Function object that sets the shared permission-denied state back to false whenever it is
 * invoked.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

private class ClearPermissionDeniedAction(
    private val permissionDenied: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        permissionDenied.value = false
    }
}
