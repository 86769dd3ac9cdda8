/*
 * Closes the regenerate confirmation by clearing its flag, leaving generation state untouched.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

internal class DismissRegenerateConfirm(private val confirmRegen: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        confirmRegen.value = false
    }
}
