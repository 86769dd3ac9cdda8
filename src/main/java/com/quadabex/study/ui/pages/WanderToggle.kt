/*
 * Switch handler for the wander setting: it first updates the on-screen state, then sends the
 * settings write through mutate.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.quadabex.study.util.SettingsStore

import kotlinx.coroutines.CoroutineScope

internal class WanderToggle(
    private val wander: MutableState<Boolean>,
    private val settings: SettingsStore,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val message: MutableState<String>,
    private val revision: MutableIntState
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        // The UI state is set before mutate is called, so the switch shows the new value while the
        // settings write is handed off.
        wander.value = value
        scope.mutate(busy, message, revision, SetWanderAction(settings, value))
    }
}
