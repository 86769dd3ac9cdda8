package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

private class ConfirmClearAction(
    private val confirmClear: MutableState<Boolean>,
) : Function0<Unit> {
    /**
     * This only raises the flag; nothing is cleared in this call.
     */
    override fun invoke() {
        confirmClear.value = true
    }

}
