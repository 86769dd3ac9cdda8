/*
 * Callback that navigates the held controller to the fixed "providers" route.
 */
package com.quadabex.study.ui.pages

import androidx.navigation.NavHostController

internal class OpenProvidersLambda(
    private val nav: NavHostController,
) : () -> Unit {
    override fun invoke() {
        nav.navigate("providers")
    }
}
