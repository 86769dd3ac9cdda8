/*
 * A reusable no-argument callback that sets the shared chooseTheme flag to true each time it is
 * invoked.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

internal class ChooseThemeAction(private val chooseTheme: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { chooseTheme.value = true }
}
