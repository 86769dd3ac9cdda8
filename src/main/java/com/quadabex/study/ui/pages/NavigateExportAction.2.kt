package com.quadabex.study.ui.pages

import androidx.navigation.NavHostController

/**
 * Each call pushes "export"; repeated taps can stack duplicate entries.
 */
internal class NavigateExportAction(private val nav: NavHostController) : () -> Unit {
    override fun invoke() { nav.navigate("export") }
}
