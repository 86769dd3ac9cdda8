/*
 * A callback that only sets the new-chat confirmation flag back to false.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

private class ResetConfirmNewAction(private val confirmNewState: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        confirmNewState.value = false
    }
}
