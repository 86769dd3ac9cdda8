/*
 * Binds one SortMode to onPick, so each sort option gets its own callback that takes no arguments.
 */
package com.quadabex.study.ui.pages

import com.quadabex.study.data.SortMode

/** 选某个排序 [mode]。 */
internal class PickSortModeAction(
    private val onPick: (SortMode) -> Unit,
    private val mode: SortMode,
) : () -> Unit {
    override fun invoke() { onPick(mode) }
}
