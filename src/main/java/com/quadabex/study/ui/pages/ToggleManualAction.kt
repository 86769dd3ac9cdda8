/*
 * Each invocation flips the manual flag between true and false.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

internal class ToggleManualAction(private val manual: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        manual.value = !manual.value
    }
}
