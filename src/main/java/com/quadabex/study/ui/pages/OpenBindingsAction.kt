/*
 * Wraps navigation to the bindings route in a no-argument action usable as a click handler.
 */
package com.quadabex.study.ui.pages

import androidx.navigation.NavHostController

internal class OpenBindingsAction(private val nav: NavHostController) : () -> Unit {
    override fun invoke() {
        nav.navigate("bindings")
    }
}
