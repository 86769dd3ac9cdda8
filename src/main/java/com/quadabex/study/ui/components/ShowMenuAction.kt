/*
 * A click handler that opens a menu by setting its visibility flag to true.
 */
package com.quadabex.study.ui.components

import androidx.compose.runtime.MutableState

internal class ShowMenuAction(private val menu: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        menu.value = true
    }
}
