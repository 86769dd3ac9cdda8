/*
 * Closes the menu and sets showInfo to true, both through shared Compose state.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

internal class CloseMenuShowInfoAction(
    private val menuOpen: MutableState<Boolean>,
    private val showInfo: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        menuOpen.value = false
        showInfo.value = true
    }
}
