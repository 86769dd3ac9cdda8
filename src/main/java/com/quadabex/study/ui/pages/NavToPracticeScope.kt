/*
 * Navigates the held controller to the practice-scope route each time it is invoked as a callback.
 */
package com.quadabex.study.ui.pages

import androidx.navigation.NavHostController
import com.quadabex.study.nav.R

internal class NavToPracticeScope(private val nav: NavHostController) : () -> Unit {
    override fun invoke() {
        nav.navigate(R.practiceScope())
    }

}
