/*
 * Closes the menu and sets showPersonas true, and both writes recompose whatever reads these
 * states.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

internal class CloseMenuShowPersonasAction(
    private val menuOpen: MutableState<Boolean>,
    private val showPersonas: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        menuOpen.value = false
        showPersonas.value = true
    }
}
