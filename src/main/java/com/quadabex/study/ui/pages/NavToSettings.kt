/*
 * Each invoke navigates the held controller to the literal route "settings".
 */
package com.quadabex.study.ui.pages

import androidx.navigation.NavHostController

private class NavToSettings(
    private val nav: NavHostController,
) : () -> Unit {
    override fun invoke() {
        nav.navigate("settings")
    }
}
