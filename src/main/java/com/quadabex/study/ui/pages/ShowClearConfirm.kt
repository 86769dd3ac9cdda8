/*
 * Sets the shared clearConfirm flag to true each time it is invoked.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

internal class ShowClearConfirm(private val clearConfirm: MutableState<Boolean>) : Function0<Unit> {
    override fun invoke() {
        clearConfirm.value = true
    }
}
