/*
 * A reusable no-argument callback that sets the shared chooseFont flag to true each time it is
 * invoked.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

internal class ChooseFontAction(private val chooseFont: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { chooseFont.value = true }
}
