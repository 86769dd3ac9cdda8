/*
 * Confirm handler for deleting a card. It clears the pending-deletion state, then passes a
 * DeleteCard action for the captured card to mutate.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.quadabex.study.memory.MemoryCard
import com.quadabex.study.memory.MemoryEngine

import kotlinx.coroutines.CoroutineScope

internal class DeleteConfirm(
    private val deleting: MutableState<MemoryCard?>,
    private val engine: MemoryEngine,
    private val card: MemoryCard,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val message: MutableState<String>,
    private val revision: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        // The card is held in this object's own field, so nulling the shared state does not lose
        // the card to delete.
        deleting.value = null
        mutate(scope, busy, message, revision, DeleteCard(engine, card))
    }
}
