/*
 * Click callback that inverts the shared onlyUnbound state each time it runs.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

internal class P23OnlyUnboundToggle(private val onlyUnbound: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        onlyUnbound.value = !onlyUnbound.value
    }
}
