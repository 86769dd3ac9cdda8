/*
 * Click handler that navigates to the route returned by R.capture(false).
 */
package com.quadabex.study.ui.pages

import androidx.navigation.NavHostController

import com.quadabex.study.nav.R

internal class P12OpenCapture(
    private val nav: NavHostController
) : () -> Unit {
    override fun invoke() {
        nav.navigate(R.capture(false))
    }
}
