/*
 * Wraps navigation to the "feedback" route as a no-argument click callback.
 */
package com.quadabex.study.ui.pages

import androidx.navigation.NavHostController

class FeedbackNavAction(private val nav: NavHostController) : () -> Unit {
    override fun invoke() { nav.navigate("feedback") }
}
