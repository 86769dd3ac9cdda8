/*
 * Click handler that opens the main vision model confirmation dialog by setting its flag to true.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

// P22（供应商编辑页）：打开主视觉模型确认弹窗
internal class ShowMainVisionConfirmAction(
    private val showMainVisionConfirm: MutableState<Boolean>,
) : (() -> Unit) {
    override fun invoke() {
        showMainVisionConfirm.value = true
    }
}
