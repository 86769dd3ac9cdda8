/*
 * Click handler that hides the exit prompt and then leaves the current destination by popping the
 * back stack.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController

internal class P12ExitConfirm(
    private val nav: NavHostController,
    private val showExit: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showExit.value = false
        nav.popBackStack()
    }
}
