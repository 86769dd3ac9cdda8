/*
 * Navigates to the route string built by calling R.companion() with no arguments.
 */
package com.quadabex.study.ui.pages

import androidx.navigation.NavHostController
import com.quadabex.study.nav.R

private class OpenCompanionAction(private val nav: NavHostController) : () -> Unit {
    override fun invoke() {
        nav.navigate(R.companion())
    }
}
