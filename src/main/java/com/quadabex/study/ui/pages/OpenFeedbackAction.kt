/*
 * Click callback that navigates the given NavHostController to the "feedback" route.
 */
package com.quadabex.study.ui.pages

import androidx.navigation.NavHostController

internal class OpenFeedbackAction(private val nav: NavHostController) : () -> Unit {
    override fun invoke() { nav.navigate("feedback") }
}
