package com.quadabex.study.ui.pages

import androidx.navigation.NavHostController

/**
 * The literal route "settings" must match a registered navigation destination.
 */
private class OpenSettingsAction(private val nav: NavHostController) : () -> Unit {
    override fun invoke() {
        this.nav.navigate("settings")
    }
}
