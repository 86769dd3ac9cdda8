/*
 * Stores the selected segment index into the shared font index state.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableIntState

internal class FontSizeSelector(
    private val fontIdx: MutableIntState,
) : (Int) -> Unit {
    override fun invoke(value: Int) { fontIdx.intValue = value }
}
