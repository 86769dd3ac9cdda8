/*
 * Routes the show-source step through mutate with the shared scope, busy, message and revision
 * states instead of calling it directly. Each call builds a new MemoryScreenShowSourceAction from
 * the engine, the card and the history and detail states. The engine.sourceText lookup therefore
 * runs as mutate's action, on the same path as the other screen changes.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.quadabex.study.memory.MemoryCard
import com.quadabex.study.memory.MemoryEngine
import com.quadabex.study.memory.MemoryHistory
import kotlinx.coroutines.CoroutineScope

internal class MemoryScreenShowSourceMutation(
    private val engine: MemoryEngine,
    private val card: MemoryCard,
    private val history: MutableState<MemoryHistory?>,
    private val detail: MutableState<String>,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val message: MutableState<String>,
    private val revision: MutableIntState
) : Function0<Unit> {

    override fun invoke() {
        mutate(scope, busy, message, revision, MemoryScreenShowSourceAction(engine, card, history, detail))
    }
}
