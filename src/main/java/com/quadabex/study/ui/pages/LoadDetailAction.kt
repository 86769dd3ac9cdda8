/*
 * Fetches the source text of its card from the engine by card id and writes it into the detail
 * state.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState
import com.quadabex.study.memory.MemoryCard
import com.quadabex.study.memory.MemoryEngine

internal class LoadDetailAction(
    private val engine: MemoryEngine,
    private val card: MemoryCard,
    private val detail: MutableState<String>,
) : Function0<Unit> {
    override fun invoke() {
        detail.value = engine.sourceText(card.id)
    }
}
