/*
 * Reads the reminderEnabled setting, using false as the fallback.
 */
package com.quadabex.study.ui.pages

import com.quadabex.study.util.SettingsStore

private suspend fun loadReminderEnabled(settings: SettingsStore): Boolean =
    settings.getBool("reminderEnabled", false)
