/*
 * Sets showPersonas to true without touching the menu state, unlike CloseMenuShowPersonasAction.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

internal class ShowPersonasAction(
    private val showPersonas: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showPersonas.value = true
    }
}
