/*
 * Has the engine reject the candidate with its card's id, then sets a fixed status message,
 * leaving message unchanged if rejection throws.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState
import com.quadabex.study.memory.MemoryCard
import com.quadabex.study.memory.MemoryEngine

internal class RejectCandidateAction(
    private val engine: MemoryEngine,
    private val card: MemoryCard,
    private val message: MutableState<String>,
) : Function0<Unit> {
    override fun invoke() {
        engine.rejectCandidate(card.id)
        message.value = "已拒绝该推断"
    }
}
