/*
 * Click handler that builds an ignore action for one suggestion and hands it to mutate on the
 * given scope.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.quadabex.study.memory.MemoryEngine
import com.quadabex.study.memory.MemorySuggestion

import kotlinx.coroutines.CoroutineScope

internal class IgnoreSuggestionClick(
    private val engine: MemoryEngine,
    private val suggestion: MemorySuggestion,
    private val message: MutableState<String>,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val revision: MutableIntState
) : () -> Unit {
    override fun invoke() {
        // Busy, message and revision go to mutate along with the action. The action itself gets
        // only message, where it writes its result text.
        scope.mutate(busy, message, revision,
            IgnoreSuggestionAction(engine, suggestion, message)
        )
    }
}
