/*
 * Action that asks the engine to delete one card by its id, built for mutate to run.
 */
package com.quadabex.study.ui.pages

import com.quadabex.study.memory.MemoryCard
import com.quadabex.study.memory.MemoryEngine

internal class DeleteCard(
    private val engine: MemoryEngine,
    private val card: MemoryCard,
) : () -> Unit {
    override fun invoke() {
        engine.delete(card.id)
    }
}
