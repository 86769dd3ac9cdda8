/*
 * Handles cancelling the clear dialog. It only sets the dialog flag to false and clears nothing.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

/** 取消清空确认弹窗。 */
internal class DismissClearConfirm(
    private val showClearConfirm: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        setShowClearConfirm(showClearConfirm, false)
    }
}
