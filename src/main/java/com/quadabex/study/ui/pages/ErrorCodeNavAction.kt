/*
 * Calls navigate with the value returned by R.errorCodes() when invoked, usable as a no-argument
 * click callback.
 */
package com.quadabex.study.ui.pages

import androidx.navigation.NavHostController
import com.quadabex.study.nav.R

class ErrorCodeNavAction(private val nav: NavHostController) : () -> Unit {
    override fun invoke() { nav.navigate(R.errorCodes()) }
}
