/*
 * Adapts MarkResolvedAction to a one-argument Boolean callback, handing it to scope.runMutation
 * with the busy, message and revision states.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.quadabex.study.memory.MemoryCard
import com.quadabex.study.memory.MemoryEngine
import kotlinx.coroutines.CoroutineScope

internal class MarkResolvedConfirmed(
    private val engine: MemoryEngine,
    private val card: MemoryCard,
    private val message: MutableState<String>,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val revision: MutableIntState,
) : Function1<Boolean, Unit> {
    override fun invoke(confirmed: Boolean) {
        // The same message state is given to runMutation and to the action, which writes its
        // status text into it.
        scope.runMutation(busy, message, revision, MarkResolvedAction(engine, card, message))
    }
}
