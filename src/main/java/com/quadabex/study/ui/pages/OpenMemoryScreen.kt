/*
 * No-argument callback that navigates the held controller to the "memory" route on every call.
 */
package com.quadabex.study.ui.pages

import androidx.navigation.NavHostController

class OpenMemoryScreen(private val nav: NavHostController) : () -> Unit {
    override fun invoke() {
        nav.navigate("memory")
    }
}
