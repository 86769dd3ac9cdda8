/*
 * Callable handler that flips the shared steps-expanded flag, so two calls restore the original
 * state.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

/** 展开/折叠分步解题。 */
class ToggleStepsAction(private val stepsOpen: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { stepsOpen.value = !stepsOpen.value }
}
