/*
 * Callback that shows the chips; it only ever sets the flag to true and never hides them.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

internal class ShowChipsLambda(
    private val chipsVisible: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        chipsVisible.value = true
    }
}
