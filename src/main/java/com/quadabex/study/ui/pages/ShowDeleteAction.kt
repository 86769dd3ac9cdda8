/*
 * Click handler that opens the delete-provider dialog by setting its visibility flag to true.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

// P22（供应商编辑页）：打开删除供应商弹窗
private class ShowDeleteAction(
    private val showDelete: MutableState<Boolean>,
) : (() -> Unit) {
    override fun invoke() {
        showDelete.value = true
    }
}
