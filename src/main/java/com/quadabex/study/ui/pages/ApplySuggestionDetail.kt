/*
 * Builds the detail text for a suggestion. For each source id it takes the matching card's body
 * and the engine's source text, and it joins these blocks with blank lines.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

import com.quadabex.study.memory.MemoryCard
import com.quadabex.study.memory.MemoryEngine
import com.quadabex.study.memory.MemorySuggestion

internal class ApplySuggestionDetail(
    private val suggestion: MemorySuggestion,
    private val cards: MutableState<List<MemoryCard>>,
    private val engine: MemoryEngine,
    private val detail: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // An id with no matching card becomes an empty string but still gets a separator. For
        // example, sources [a, b] with b unknown give bodyA, a newline, srcA, then two trailing
        // newlines.
        detail.value = suggestion.sources.joinToString("\n\n") { id ->
            cards.value.firstOrNull { it.id == id }?.let { "${it.body}\n${engine.sourceText(id)}" }.orEmpty()
        }
    }
}
