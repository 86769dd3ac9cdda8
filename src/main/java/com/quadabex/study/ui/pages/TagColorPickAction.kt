/*
 * Callback bound to one hex color that writes it into the shared color state.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

internal class TagColorPickAction(
    private val hex: String,
    private val color: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        color.value = hex
    }
}
