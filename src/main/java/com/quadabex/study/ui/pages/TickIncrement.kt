/*
 * Each invoke adds one to the shared tick state; past Int.MAX_VALUE it wraps to a negative value.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableIntState

private class TickIncrement(
    private val tickState: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        tickState.intValue = tickState.intValue + 1
    }
}
