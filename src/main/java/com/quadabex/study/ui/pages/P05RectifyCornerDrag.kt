/*
 * Adapts a Boolean callback into a write on a shared Compose state flag.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

// P05 校正页 onCornerDragging 回调：把拖动标志写进 cornerDragging
internal class P05RectifyCornerDrag(
    private val cornerDragging: MutableState<Boolean>
) : (Boolean) -> Unit {
    override fun invoke(dragging: Boolean) {
        cornerDragging.value = dragging
    }
}
