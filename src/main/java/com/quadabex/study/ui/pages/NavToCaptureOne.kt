/*
 * Invoking it navigates the held controller to the route that R.capture(false) returns.
 */
package com.quadabex.study.ui.pages

import androidx.navigation.NavHostController
import com.quadabex.study.nav.R

private class NavToCaptureOne(
    private val nav: NavHostController,
) : () -> Unit {
    override fun invoke() {
        nav.navigate(R.capture(false))
    }
}
