package com.quadabex.study.ui.pages

import androidx.navigation.NavHostController
import com.quadabex.study.nav.R

private class NavigateToCaptureAction(private val nav: NavHostController) : () -> Unit {
    override fun invoke() {
        // Builds the capture route with false on every click, then navigates.
        nav.navigate(R.capture(false))
    }
}
