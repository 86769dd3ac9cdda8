/*
 * Each call flips the showKey flag, serving as a no-argument click callback.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

internal class P22ProviderEditShowKeyToggle(
    private val showKey: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        showKey.value = !showKey.value
    }
}
