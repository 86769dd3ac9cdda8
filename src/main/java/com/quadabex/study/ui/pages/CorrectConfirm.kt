/*
 * Confirm handler for a card edit. It closes the edit by nulling editing, then passes a
 * CorrectCard action to mutate with the shared busy, message and revision state.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.quadabex.study.memory.MemoryCard
import com.quadabex.study.memory.MemoryEngine

import kotlinx.coroutines.CoroutineScope

internal class CorrectConfirm(
    private val editText: MutableState<String>,
    private val editing: MutableState<MemoryCard?>,
    private val engine: MemoryEngine,
    private val card: MemoryCard,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val message: MutableState<String>,
    private val revision: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        // Snapshot the field now, so the correction uses the text present at confirm time even if
        // mutate runs the action later or the field changes afterwards.
        val text = editText.value
        editing.value = null
        mutate(scope, busy, message, revision, CorrectCard(engine, card, text))
    }
}
