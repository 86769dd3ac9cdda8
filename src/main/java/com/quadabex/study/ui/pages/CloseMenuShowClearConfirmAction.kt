/*
 * Closes the menu and raises showClearConfirm, so composables reading that state can show the
 * clear confirmation.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

internal class CloseMenuShowClearConfirmAction(
    private val menuOpen: MutableState<Boolean>,
    private val showClearConfirm: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        menuOpen.value = false
        showClearConfirm.value = true
    }
}
