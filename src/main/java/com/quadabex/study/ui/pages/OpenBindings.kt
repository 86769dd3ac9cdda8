/*
 * Click callback that navigates to the "bindings" route on each invocation.
 */
package com.quadabex.study.ui.pages

import androidx.navigation.NavHostController

class OpenBindings(
    private val nav: NavHostController,
) : () -> Unit {
    override fun invoke() {
        nav.navigate("bindings")
    }
}
