package com.quadabex.study.ui.pages

import androidx.navigation.NavHostController
import com.quadabex.study.nav.R

private class OpenCaptureTrueAction(private val nav: NavHostController) : () -> Unit {
    override fun invoke() {
        // Same capture route as OpenCaptureFalseAction, but with true.
        nav.navigate(R.capture(true))
    }
}
