/*
 * Pushes the search route onto the held controller's back stack.
 */
package com.quadabex.study.ui.pages

import androidx.navigation.NavHostController

private class OpenSearchAction(private val nav: NavHostController) : () -> Unit {
    override fun invoke() {
        nav.navigate("search")
    }
}
