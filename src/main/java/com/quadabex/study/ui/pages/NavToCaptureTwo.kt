/*
 * Each invoke sends the held controller to the route built by R.capture(false).
 */
package com.quadabex.study.ui.pages

import androidx.navigation.NavHostController
import com.quadabex.study.nav.R

private class NavToCaptureTwo(
    private val nav: NavHostController,
) : () -> Unit {
    override fun invoke() {
        nav.navigate(R.capture(false))
    }
}
