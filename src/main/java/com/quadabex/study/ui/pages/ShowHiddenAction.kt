/*
 * A callback that sets the shared hiddenOpen flag to true, and repeated calls leave it true.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

internal class ShowHiddenAction(private val hiddenOpen: MutableState<Boolean>) : () -> Unit {
    override operator fun invoke() {
        hiddenOpen.value = true
    }
}
