/*
 * Click handler that navigates to the literal "providers" route and needs no question id.
 */
package com.quadabex.study.ui.pages

import androidx.navigation.NavHostController

internal class P08ProvidersClick(
    private val nav: NavHostController,
) : () -> Unit {
    override fun invoke() {
        nav.navigate("providers")
    }
}
