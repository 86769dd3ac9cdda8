/*
 * A reusable no-argument callback that navigates the given controller to the "stats" route on each
 * invocation.
 */
package com.quadabex.study.ui.pages

import androidx.navigation.NavHostController

internal class NavigateStatsAction(private val nav: NavHostController) : () -> Unit {
    override fun invoke() { nav.navigate("stats") }
}
