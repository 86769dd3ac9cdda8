/*
 * A module-visible action that pushes the settings route onto the held controller.
 */
package com.quadabex.study.ui.pages

import androidx.navigation.NavHostController

internal class OpenSettingsAction(private val nav: NavHostController) : () -> Unit {
    override fun invoke() {
        nav.navigate("settings")
    }
}
