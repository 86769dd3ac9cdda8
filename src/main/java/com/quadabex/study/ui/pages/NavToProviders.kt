/*
 * Navigates the held controller to the "providers" route each time it is invoked.
 */
package com.quadabex.study.ui.pages

import androidx.navigation.NavHostController

internal class NavToProviders(
    private val nav: NavHostController
) : () -> Unit {
    override fun invoke() {
        nav.navigate("providers")
    }
}
