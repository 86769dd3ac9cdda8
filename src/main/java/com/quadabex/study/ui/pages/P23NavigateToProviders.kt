/*
 * Click callback object that navigates the held controller to the providers route.
 */
package com.quadabex.study.ui.pages

import androidx.navigation.NavHostController

internal class P23NavigateToProviders(private val nav: NavHostController) : () -> Unit {
    override fun invoke() {
        nav.navigate("providers")
    }
}
