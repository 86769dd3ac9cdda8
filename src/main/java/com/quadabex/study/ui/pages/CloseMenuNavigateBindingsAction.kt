/*
 * Closes the menu by clearing menuOpen, then navigates the NavHostController to the route
 * bindings.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController

internal class CloseMenuNavigateBindingsAction(
    private val nav: NavHostController,
    private val menuOpen: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        menuOpen.value = false
        nav.navigate("bindings")
    }
}
