/*
 * Cancel handler that sets the card being edited to null, discarding the edit without calling the
 * engine.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

import com.quadabex.study.memory.MemoryCard

internal class EditingClear(
    private val editing: MutableState<MemoryCard?>,
) : () -> Unit {
    override fun invoke() {
        editing.value = null
    }
}
