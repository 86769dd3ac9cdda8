/*
 * Closes the parallelism dialog by setting its visibility flag to false; safe to call repeatedly.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

/** 关闭并发选择：重置并发对话框显示状态。 */
private class ChooseParallelismReset(
    private val chooseParallelism: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        chooseParallelism.value = false
    }
}
