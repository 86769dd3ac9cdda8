/*
 * Resolves the open loop for its card through the engine, then sets a fixed status message; if
 * that call throws, message is left unchanged.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState
import com.quadabex.study.memory.MemoryCard
import com.quadabex.study.memory.MemoryEngine

internal class MarkResolvedAction(
    private val engine: MemoryEngine,
    private val card: MemoryCard,
    private val message: MutableState<String>,
) : Function0<Unit> {
    override fun invoke() {
        engine.resolveOpenLoop(card.id)
        message.value = "已标记完成"
    }
}
