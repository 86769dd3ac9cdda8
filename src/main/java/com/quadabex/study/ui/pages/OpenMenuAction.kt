/*
 * Sets menuOpen to true when invoked, opening the menu for its readers.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

internal class OpenMenuAction(
    private val menuOpen: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        menuOpen.value = true
    }
}
