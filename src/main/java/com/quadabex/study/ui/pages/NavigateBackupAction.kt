/*
 * A reusable no-argument callback that navigates the given controller to the "backup" route on
 * each invocation.
 */
package com.quadabex.study.ui.pages

import androidx.navigation.NavHostController

internal class NavigateBackupAction(private val nav: NavHostController) : () -> Unit {
    override fun invoke() { nav.navigate("backup") }
}
