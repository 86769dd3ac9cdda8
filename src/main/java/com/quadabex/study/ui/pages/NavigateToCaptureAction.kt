/*
 * A no-argument callback that navigates the held controller to the capture destination built with
 * false.
 */
package com.quadabex.study.ui.pages

import androidx.navigation.NavHostController
import com.quadabex.study.nav.R

internal class NavigateToCaptureAction(private val nav: NavHostController) : () -> Unit {
    override fun invoke() {
        nav.navigate(R.capture(false))
    }
}
