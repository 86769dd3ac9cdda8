/*
 * Callback that inverts the shared showKeyHelp flag, so each call flips it.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

private class KeyHelpToggle(
    private val showKeyHelp: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showKeyHelp.value = !showKeyHelp.value
    }
}
