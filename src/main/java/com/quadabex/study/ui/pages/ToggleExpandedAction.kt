/*
 * Toggles an id in the expanded set and assigns a new set each time, so toggling a in {a} gives
 * {}.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

internal class ToggleExpandedAction(private val expandedIds: MutableState<Set<String>>) : (String) -> Unit {
    override fun invoke(id: String) {
        expandedIds.value =
            if (id in expandedIds.value) expandedIds.value - id
            else expandedIds.value + id
    }
}
