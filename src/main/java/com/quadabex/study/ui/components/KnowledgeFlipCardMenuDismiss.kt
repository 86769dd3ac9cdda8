/*
 * Closes the dropdown by setting the shared menu-visibility state to false whenever it is invoked.
 */
package com.quadabex.study.ui.components

import androidx.compose.runtime.MutableState

internal class KnowledgeFlipCardMenuDismiss(
    private val menu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        menu.value = false
    }
}
