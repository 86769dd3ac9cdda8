/*
 * Routes a history load for one card through scope.runMutation, passing the busy, message and
 * revision states alongside a LoadHistoryAction.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.quadabex.study.memory.MemoryCard
import com.quadabex.study.memory.MemoryEngine
import com.quadabex.study.memory.MemoryHistory
import kotlinx.coroutines.CoroutineScope

internal class LoadHistoryConfirmed(
    private val engine: MemoryEngine,
    private val card: MemoryCard,
    private val historyLimit: MutableIntState,
    private val history: MutableState<MemoryHistory?>,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val message: MutableState<String>,
    private val revision: MutableIntState,
) : Function0<Unit> {
    override fun invoke() {
        // Each invoke builds a new LoadHistoryAction, so whenever runMutation runs it,
        // historyLimit goes back to 20 and the history is fetched again.
        scope.runMutation(
            busy,
            message,
            revision,
            LoadHistoryAction(engine, card, historyLimit, history)
        )
    }
}
