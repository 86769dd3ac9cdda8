/*
 * Sets the shared parallelism chooser flag to true whenever invoked as a callback.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

internal class ChooseParallelismAction(
    private val chooseParallelism: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        chooseParallelism.value = true
    }
}
