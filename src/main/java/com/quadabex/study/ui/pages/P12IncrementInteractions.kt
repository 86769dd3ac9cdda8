/*
 * Click handler that adds one to the shared card interaction counter each time it runs.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableIntState

internal class P12IncrementInteractions(
    private val cardInteractions: MutableIntState
) : () -> Unit {
    override fun invoke() {
        val i = cardInteractions.intValue
        cardInteractions.intValue = i + 1
    }
}
