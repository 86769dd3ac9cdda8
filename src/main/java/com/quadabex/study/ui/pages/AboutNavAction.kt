/*
 * Wraps navigation to the "about" route as a no-argument click callback.
 */
package com.quadabex.study.ui.pages

import androidx.navigation.NavHostController

class AboutNavAction(private val nav: NavHostController) : () -> Unit {
    override fun invoke() { nav.navigate("about") }
}
