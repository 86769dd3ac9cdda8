/*
 * Click handler that fills a suggestion's detail text by running ApplySuggestionDetail through
 * mutate on the given scope.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.quadabex.study.memory.MemoryCard
import com.quadabex.study.memory.MemoryEngine
import com.quadabex.study.memory.MemorySuggestion

import kotlinx.coroutines.CoroutineScope

internal class SuggestionAction(
    private val suggestion: MemorySuggestion,
    private val cards: MutableState<List<MemoryCard>>,
    private val engine: MemoryEngine,
    private val detail: MutableState<String>,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val message: MutableState<String>,
    private val revision: MutableIntState
) : () -> Unit {
    override fun invoke() {
        // Only the detail state receives the built text, while message, busy and revision go to
        // mutate. The cards list is read when the action runs, not when this handler is built.
        scope.mutate(busy, message, revision,
            ApplySuggestionDetail(suggestion, cards, engine, detail)
        )
    }
}
