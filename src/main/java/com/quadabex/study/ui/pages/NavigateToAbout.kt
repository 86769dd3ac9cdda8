/*
 * Callback that navigates the given controller to the about route each time it is invoked.
 */
package com.quadabex.study.ui.pages

import androidx.navigation.NavHostController

private class NavigateToAbout(
    private val nav: NavHostController,
) : () -> Unit {
    override fun invoke() = nav.navigate("about")
}
