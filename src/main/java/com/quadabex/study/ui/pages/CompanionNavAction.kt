/*
 * Calls navigate with the value returned by R.companion() when invoked, usable as a no-argument
 * click callback.
 */
package com.quadabex.study.ui.pages

import androidx.navigation.NavHostController
import com.quadabex.study.nav.R

class CompanionNavAction(private val nav: NavHostController) : () -> Unit {
    override fun invoke() { nav.navigate(R.companion()) }
}
