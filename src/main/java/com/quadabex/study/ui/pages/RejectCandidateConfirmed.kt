/*
 * Sends a candidate rejection through scope.runMutation, bundling the busy, message and revision
 * states with a RejectCandidateAction for one card.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.quadabex.study.memory.MemoryCard
import com.quadabex.study.memory.MemoryEngine
import kotlinx.coroutines.CoroutineScope

internal class RejectCandidateConfirmed(
    private val engine: MemoryEngine,
    private val card: MemoryCard,
    private val message: MutableState<String>,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val revision: MutableIntState,
) : Function0<Unit> {
    override fun invoke() {
        // The action writes its status text into the same message state that runMutation receives.
        scope.runMutation(
            busy,
            message,
            revision,
            RejectCandidateAction(engine, card, message)
        )
    }
}
