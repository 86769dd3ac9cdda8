/*
 * Callback that closes the clear confirmation by setting the shared confirmClear flag to false.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

internal class DismissClearAction(private val confirmClear: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        confirmClear.value = false
    }
}
