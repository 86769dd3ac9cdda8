/*
 * Navigates the held controller to the "bindings" route each time it is invoked.
 */
package com.quadabex.study.ui.pages

import androidx.navigation.NavHostController

internal class NavToBindings(
    private val nav: NavHostController
) : () -> Unit {
    override fun invoke() {
        nav.navigate("bindings")
    }
}
