/*
 * Click handler that opens the order dialog by setting the caller's shared visibility flag.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

internal class ShowOrderDialogAction(
    private val showOrderDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showOrderDialog.value = true
    }
}
