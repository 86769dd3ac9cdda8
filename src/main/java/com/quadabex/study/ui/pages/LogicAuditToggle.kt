/*
 * Change handler for the logic-audit switch. It updates the on-screen state at once, then hands a
 * LogicAuditSave action to mutate with the shared busy, message and revision state.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.quadabex.study.util.SettingsStore

import kotlinx.coroutines.CoroutineScope

internal class LogicAuditToggle(
    private val logicAudit: MutableState<Boolean>,
    private val settings: SettingsStore,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val message: MutableState<String>,
    private val revision: MutableIntState,
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        // The visible state changes before the save runs, so the switch reflects the new value
        // even while the save is still pending.
        logicAudit.value = value
        mutate(scope, busy, message, revision, LogicAuditSave(settings, value))
    }
}
