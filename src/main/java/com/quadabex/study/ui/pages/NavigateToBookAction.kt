/*
 * Callback object that navigates the controller to the book route.
 */
package com.quadabex.study.ui.pages

import androidx.navigation.NavHostController

internal class NavigateToBookAction(private val nav: NavHostController) : () -> Unit {
    override fun invoke() { nav.navigate("book") }
}
