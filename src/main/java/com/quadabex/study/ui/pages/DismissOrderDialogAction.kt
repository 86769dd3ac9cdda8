/*
 * Closes the image order dialog by clearing its visibility flag and leaves the order untouched.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

internal class DismissOrderDialogAction(
    private val showOrderDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showOrderDialog.value = false
    }
}
