/*
 * Handles a toggle of the memory feature with a boolean callback. The new value goes into the
 * enabled state first. A save of that same value under the memoryEnabled setting is then handed to
 * mutate, together with the shared scope, busy, message and revision states.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.quadabex.study.util.SettingsStore
import kotlinx.coroutines.CoroutineScope

internal class MemoryScreenEnabledChange(
    private val enabled: MutableState<Boolean>,
    private val settings: SettingsStore,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val message: MutableState<String>,
    private val revision: MutableIntState
) : Function1<Boolean, Unit> {

    override fun invoke(value: Boolean) {
        setEnabled(enabled, value)
        mutate(scope, busy, message, revision, MemoryScreenSaveEnabled(settings, value))
    }
}
