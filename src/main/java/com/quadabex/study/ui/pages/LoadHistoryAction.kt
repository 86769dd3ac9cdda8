/*
 * Loads the engine's history for its card into the history state, first resetting historyLimit to
 * 20.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.quadabex.study.memory.MemoryCard
import com.quadabex.study.memory.MemoryEngine
import com.quadabex.study.memory.MemoryHistory

internal class LoadHistoryAction(
    private val engine: MemoryEngine,
    private val card: MemoryCard,
    private val historyLimit: MutableIntState,
    private val history: MutableState<MemoryHistory?>,
) : Function0<Unit> {
    override fun invoke() {
        // Resetting before the fetch means a limit raised for a previous history does not carry
        // over to this one.
        historyLimit.intValue = 20
        history.value = engine.history(card.id)
    }
}
