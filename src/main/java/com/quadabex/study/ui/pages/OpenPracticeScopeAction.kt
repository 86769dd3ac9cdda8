/*
 * Navigates to the route returned by R.practiceScope(), adding it to the back stack.
 */
package com.quadabex.study.ui.pages

import androidx.navigation.NavHostController
import com.quadabex.study.nav.R

private class OpenPracticeScopeAction(private val nav: NavHostController) : () -> Unit {
    override fun invoke() {
        nav.navigate(R.practiceScope())
    }
}
