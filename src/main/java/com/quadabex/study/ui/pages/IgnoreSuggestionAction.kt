/*
 * Ignores one memory suggestion by passing its id with false to resolveSuggestion. It then writes
 * the ignored text to message if that call returns true, and the invalid text if it returns false.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

import com.quadabex.study.memory.MemoryEngine
import com.quadabex.study.memory.MemorySuggestion

internal class IgnoreSuggestionAction(
    private val engine: MemoryEngine,
    private val suggestion: MemorySuggestion,
    private val message: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        message.value =
            if (engine.resolveSuggestion(suggestion.id, false)) "已忽略建议" else "建议已失效"
    }
}
