/*
 * Turns a slider position into the shared blank-line count.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableIntState

internal class BlankLinesSlider(
    private val blankLines: MutableIntState,
) : (Float) -> Unit {
    override fun invoke(value: Float) {
        // Truncates, then clamps, so 13.4 becomes 12.
        blankLines.intValue = value.toInt().coerceIn(0, 12)
    }
}
