/*
 * Adapts a MutableIntState into an (Int) -> Unit callback that stores each index unchecked.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableIntState

private class RangeIndexSetter(private val rangeIdx: MutableIntState) : (Int) -> Unit {
    override fun invoke(index: Int) {
        rangeIdx.intValue = index
    }
}
