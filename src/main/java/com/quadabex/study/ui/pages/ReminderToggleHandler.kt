/*
 * Boolean callback object that holds the context, notification permission launcher, scope,
 * reminder state, settings and reminder time, and forwards each toggle value with them to
 * onReminderToggle.
 */
package com.quadabex.study.ui.pages

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

import com.quadabex.study.util.SettingsStore

import kotlinx.coroutines.CoroutineScope

class ReminderToggleHandler(
    private val context: Context,
    private val notifPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val scope: CoroutineScope,
    private val reminderEnabled: MutableState<Boolean>,
    private val settings: SettingsStore,
    private val reminderTime: MutableState<String>
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        // Everything the toggle does happens inside onReminderToggle; this wrapper only captures
        // its inputs, and the toggle value goes last.
        onReminderToggle(
            context,
            notifPermissionLauncher,
            scope,
            reminderEnabled,
            settings,
            reminderTime,
            enabled
        )
    }
}
