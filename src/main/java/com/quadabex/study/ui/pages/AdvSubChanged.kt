/*
 * Callback that stores each new string in the shared advSub state.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

internal class AdvSubChanged(
    private val advSub: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) { advSub.value = it }
}
