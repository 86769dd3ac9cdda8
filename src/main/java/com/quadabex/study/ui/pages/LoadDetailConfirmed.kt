/*
 * Wraps LoadDetailAction so that loading a card's source text goes through scope.runMutation,
 * which also receives the busy, message and revision states.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.quadabex.study.memory.MemoryCard
import com.quadabex.study.memory.MemoryEngine
import kotlinx.coroutines.CoroutineScope

internal class LoadDetailConfirmed(
    private val engine: MemoryEngine,
    private val card: MemoryCard,
    private val detail: MutableState<String>,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val message: MutableState<String>,
    private val revision: MutableIntState,
) : Function0<Unit> {
    override fun invoke() {
        // A fresh LoadDetailAction is built on each invoke from the same engine, card and detail
        // state.
        scope.runMutation(busy, message, revision, LoadDetailAction(engine, card, detail))
    }
}
