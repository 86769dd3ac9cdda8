/*
 * Pushes the stats route onto the held NavHostController's back stack.
 */
package com.quadabex.study.ui.pages

import androidx.navigation.NavHostController

private class OpenStatsAction(private val nav: NavHostController) : () -> Unit {
    override fun invoke() {
        nav.navigate("stats")
    }
}
