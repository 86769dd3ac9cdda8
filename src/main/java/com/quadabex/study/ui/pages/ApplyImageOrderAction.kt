/*
 * Applies a reordered image list to CaptureSession, then closes the order dialog.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class ApplyImageOrderAction(
    private val index: MutableIntState,
    private val orderRefresh: MutableIntState,
    private val showOrderDialog: MutableState<Boolean>,
) : (List<String>) -> Unit {
    override fun invoke(order: List<String>) {
        // The index and refresh counter change only when applyImageOrder returns true. The dialog
        // closes either way.
        if (CaptureSession.applyImageOrder(order)) {
            index.intValue = CaptureSession.index
            orderRefresh.intValue = orderRefresh.intValue + 1
        }
        showOrderDialog.value = false
    }
}
