/*
 * Pops the top destination off the NavHostController back stack when invoked.
 */
package com.quadabex.study.ui.pages

import androidx.navigation.NavHostController

internal class PopBackAction(
    private val nav: NavHostController
) : () -> Unit {
    override fun invoke() {
        nav.popBackStack()
    }
}
