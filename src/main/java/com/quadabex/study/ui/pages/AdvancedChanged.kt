/*
 * Callback that replaces the whole AdvancedOptions value held in shared state on every call.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState
import com.quadabex.study.data.AdvancedOptions

internal class AdvancedChanged(
    private val advanced: MutableState<AdvancedOptions>,
) : (AdvancedOptions) -> Unit {
    override fun invoke(it: AdvancedOptions) { advanced.value = it }
}
