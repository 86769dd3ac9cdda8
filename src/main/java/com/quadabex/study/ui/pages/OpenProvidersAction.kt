/*
 * Each call navigates to the "providers" route on the held NavHostController.
 */
package com.quadabex.study.ui.pages

import androidx.navigation.NavHostController

/** Navigates to the providers screen. */
private class OpenProvidersAction(private val nav: NavHostController) : () -> Unit {
    override fun invoke() {
        nav.navigate("providers")
    }
}
