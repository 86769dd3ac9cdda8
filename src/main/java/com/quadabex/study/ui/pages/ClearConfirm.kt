/*
 * Confirm handler for clearing memory. It closes the confirmation flag first, then hands the
 * engine's clear action to mutate along with the shared busy, message and revision state.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.quadabex.study.memory.MemoryEngine

import kotlinx.coroutines.CoroutineScope

internal class ClearConfirm(
    private val clearConfirm: MutableState<Boolean>,
    private val engine: MemoryEngine,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val message: MutableState<String>,
    private val revision: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        // The flag is reset before mutate is called, so it goes false even if the clear that
        // follows fails.
        clearConfirm.value = false
        mutate(scope, busy, message, revision, ClearMemory(engine))
    }
}
