package com.quadabex.study.ui.pages

import com.quadabex.study.util.SettingsStore

/** Save the daily-review length, best-effort (failures are ignored). */
private suspend fun saveDailyReviewMinutes(settings: SettingsStore, minutes: Int) {
    // Any exception is swallowed, and the caller gets no signal that the save failed.
    runCatching { settings.setDailyReviewMinutes(minutes) }
}
