/*
 * Click handler that turns the batch text into an Int and runs a SaveBatchAction for that number
 * through mutate.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.quadabex.study.util.SettingsStore

import kotlinx.coroutines.CoroutineScope

internal class SaveBatchClick(
    private val batch: MutableState<String>,
    private val settings: SettingsStore,
    private val message: MutableState<String>,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val revision: MutableIntState
) : () -> Unit {
    override fun invoke() {
        // Parsing happens here, before mutate, so the action keeps a fixed number even if batch
        // changes later. Text that passed through BatchInputFilter has at most three digits, so it
        // stays within 999.
        val count = batch.value.toInt()
        scope.mutate(busy, message, revision, SaveBatchAction(settings, count, message))
    }
}
