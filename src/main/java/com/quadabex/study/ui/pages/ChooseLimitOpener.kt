/*
 * No-argument callback that sets the shared chooseLimit flag to true; this class never clears it.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

class ChooseLimitOpener(private val chooseLimit: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        chooseLimit.value = true
    }
}
