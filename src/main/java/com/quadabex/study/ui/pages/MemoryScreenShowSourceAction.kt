/*
 * Switches the detail view to a card's source. The history state is cleared to null first, and
 * then the detail state receives the engine's source text for the card's id, so after a call only
 * the detail state holds content.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState
import com.quadabex.study.memory.MemoryCard
import com.quadabex.study.memory.MemoryEngine
import com.quadabex.study.memory.MemoryHistory

internal class MemoryScreenShowSourceAction(
    private val engine: MemoryEngine,
    private val card: MemoryCard,
    private val history: MutableState<MemoryHistory?>,
    private val detail: MutableState<String>
) : Function0<Unit> {

    override fun invoke() {
        setHistory(history, null)
        setDetail(detail, engine.sourceText(card.id))
    }
}
