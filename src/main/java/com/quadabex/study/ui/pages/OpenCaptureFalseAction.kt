package com.quadabex.study.ui.pages

import androidx.navigation.NavHostController
import com.quadabex.study.nav.R

private class OpenCaptureFalseAction(private val nav: NavHostController) : () -> Unit {
    override fun invoke() {
        // Same capture route as OpenCaptureTrueAction, but with false.
        nav.navigate(R.capture(false))
    }
}
