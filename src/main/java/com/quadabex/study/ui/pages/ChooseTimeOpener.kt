/*
 * No-argument callback that sets the shared chooseTime flag to true; this class never clears it.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

class ChooseTimeOpener(private val chooseTime: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        chooseTime.value = true
    }
}
