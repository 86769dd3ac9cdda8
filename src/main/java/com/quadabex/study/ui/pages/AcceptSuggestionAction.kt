/*
 * Accepts one memory suggestion by passing its id with true to resolveSuggestion. It then writes
 * the accepted text to message if that call returns true, and the invalid text if it returns
 * false.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

import com.quadabex.study.memory.MemoryEngine
import com.quadabex.study.memory.MemorySuggestion

internal class AcceptSuggestionAction(
    private val engine: MemoryEngine,
    private val suggestion: MemorySuggestion,
    private val message: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        message.value =
            if (engine.resolveSuggestion(suggestion.id, true)) "已收下建议" else "建议已失效"
    }
}
