package com.quadabex.study.ui.pages

import androidx.navigation.NavHostController

internal class PopBackAction(private val nav: NavHostController) : () -> Unit {
    override fun invoke() {
        // On an empty back stack this does nothing; the Boolean result is ignored.
        nav.popBackStack()
    }
}
