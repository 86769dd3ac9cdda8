/*
 * Turns off the review reminder by storing false under reminderEnabled.
 */
package com.quadabex.study.ui.pages

import com.quadabex.study.util.SettingsStore

// ── 通知权限请求的回调：关闭复习提醒开关。
suspend fun disableReminder(settings: SettingsStore) {
    settings.putBool("reminderEnabled", false)
}
