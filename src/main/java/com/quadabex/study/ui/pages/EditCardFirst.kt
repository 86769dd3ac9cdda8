/*
 * Starts editing a card by setting the shared editing state to it and seeding the edit text with
 * its body.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState
import com.quadabex.study.memory.MemoryCard

internal class EditCardFirst(
    private val card: MemoryCard,
    private val editing: MutableState<MemoryCard?>,
    private val editText: MutableState<String>,
) : Function0<Unit> {
    override fun invoke() {
        editing.value = card
        editText.value = card.body
    }
}
