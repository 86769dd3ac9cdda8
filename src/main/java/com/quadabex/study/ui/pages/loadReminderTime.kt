/*
 * Reads the reminderTime setting, using "20:00" as the fallback.
 */
package com.quadabex.study.ui.pages

import com.quadabex.study.util.SettingsStore

private suspend fun loadReminderTime(settings: SettingsStore): String =
    settings.getString("reminderTime", "20:00")
