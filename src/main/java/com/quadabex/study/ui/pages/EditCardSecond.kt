/*
 * Opens a card for editing: the shared editing state receives the card and the edit text starts as
 * its current body.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState
import com.quadabex.study.memory.MemoryCard

internal class EditCardSecond(
    private val card: MemoryCard,
    private val editing: MutableState<MemoryCard?>,
    private val editText: MutableState<String>,
) : Function0<Unit> {
    override fun invoke() {
        editing.value = card
        editText.value = card.body
    }
}
