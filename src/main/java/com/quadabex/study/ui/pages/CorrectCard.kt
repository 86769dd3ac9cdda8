/*
 * Action that sends corrected text for one card to the engine, keyed by the card's id. Both the
 * text and the card are fixed when the action is constructed.
 */
package com.quadabex.study.ui.pages

import com.quadabex.study.memory.MemoryCard
import com.quadabex.study.memory.MemoryEngine

internal class CorrectCard(
    private val engine: MemoryEngine,
    private val card: MemoryCard,
    private val text: String,
) : () -> Unit {
    override fun invoke() {
        engine.correct(card.id, text)
    }
}
