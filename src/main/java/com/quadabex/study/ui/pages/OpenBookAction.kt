/*
 * Navigates to book, popping entries above home so that home stays beneath it.
 */
package com.quadabex.study.ui.pages

import androidx.navigation.NavHostController

private class OpenBookAction(private val nav: NavHostController) : () -> Unit {
    override fun invoke() {
        nav.navigate("book") { popUpTo("home") }
    }
}
