/*
 * Click handler that hides the exit prompt by setting the shared flag to false.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

internal class P12DismissExit(
    private val showExit: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showExit.value = false
    }
}
