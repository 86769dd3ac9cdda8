/*
 * Sets the picker slot state to null whenever this callback is invoked.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

internal class ClearPickerSlotAction(
    private val pickerSlotDelegate: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        pickerSlotDelegate.value = null
    }
}
