package com.quadabex.study.ui.pages

import androidx.navigation.NavHostController

/**
 * Navigates to "trash"; the route must exist in the graph, or navigate throws.
 */
internal class NavigateTrashAction(private val nav: NavHostController) : () -> Unit {
    override fun invoke() { nav.navigate("trash") }
}
