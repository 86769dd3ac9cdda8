/*
 * A separate callback type that also navigates to the book route.
 */
package com.quadabex.study.ui.pages

import androidx.navigation.NavHostController

internal class NavigateToBookFromKpAction(private val nav: NavHostController) : () -> Unit {
    override fun invoke() { nav.navigate("book") }
}
