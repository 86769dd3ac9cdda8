/*
 * Closes the understood confirmation without saving anything by clearing its shared flag.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

internal class P30CloseUnderstoodAction(private val understoodConfirmState: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        understoodConfirmState.value = false
    }
}
