/*
 * No-argument callback that sets the shared chooseIntensity flag to true; this class never clears
 * it.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

class ChooseIntensityOpener(private val chooseIntensity: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        chooseIntensity.value = true
    }
}
