/*
 * Toggle callback that stores the switch's new Boolean in the shared withImages state.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

/**
 * withImages 开关回调 —— `withImages = it`。
 */
internal class WithImagesSetter(
    private val withImages: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(v: Boolean) {
        withImages.value = v
    }
}
