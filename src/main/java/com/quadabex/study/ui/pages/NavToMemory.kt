/*
 * Navigates the held controller to the "memory" route each time it is invoked.
 */
package com.quadabex.study.ui.pages

import androidx.navigation.NavHostController

internal class NavToMemory(
    private val nav: NavHostController
) : () -> Unit {
    override fun invoke() {
        nav.navigate("memory")
    }
}
