/*
 * Exit callback that first clears the exit-prompt flag and then pops the current back-stack entry.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController

internal class P15ExitAction(
    private val nav: NavHostController,
    private val showExitState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showExitState.value = false
        nav.popBackStack()
    }
}
