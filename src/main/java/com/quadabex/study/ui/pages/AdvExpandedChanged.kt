/*
 * Turns an expanded or collapsed event into a write to shared Boolean state.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

internal class AdvExpandedChanged(
    private val advExpanded: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(expanded: Boolean) { advExpanded.value = expanded }
}
