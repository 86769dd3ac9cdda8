/*
 * A click callback that navigates the held controller to the "bindings" route on each call.
 */
package com.quadabex.study.ui.pages

import androidx.navigation.NavHostController

internal class NavigateBindingsAction(private val nav: NavHostController) : () -> Unit {
    override operator fun invoke() {
        nav.navigate("bindings")
    }
}
