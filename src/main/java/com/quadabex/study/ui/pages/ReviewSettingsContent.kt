/*
 * Draws the review-settings section from caller-owned state: each row reads a MutableState or
 * MutableIntState for its display text, and each picker row hands its choose* flag to a remembered
 * opener object. The two switch rows delegate to ReminderToggleHandler and AutoExpandSetter, which
 * receive the settings store and coroutine scope, and the reminder handler also receives the
 * context and notification-permission launcher. The variant-review row navigates to the "memory"
 * route directly. Label helpers turn stored values into display text and fall back to a default
 * label for unrecognised or non-positive values.
 */
package com.quadabex.study.ui.pages

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import com.quadabex.study.ui.components.DividerLine
import com.quadabex.study.util.SettingsStore
import kotlinx.coroutines.CoroutineScope

/**
 * 复习提醒段内容：提醒开关 + 时间、复习强度、每日上限、每日复习时间、判分方式、进入变式审核、答案自动展开。
 */
@Composable
internal fun ReviewSettingsContent(
    reminderTime: MutableState<String>,
    reminderEnabled: MutableState<Boolean>,
    intensity: MutableState<String>,
    chooseIntensity: MutableState<Boolean>,
    dailyLimit: MutableState<String>,
    chooseLimit: MutableState<Boolean>,
    dailyMinutes: MutableIntState,
    chooseDailyMinutes: MutableState<Boolean>,
    hasAnyProvider: MutableState<Boolean>,
    judgeMode: MutableState<String>,
    chooseJudge: MutableState<Boolean>,
    chooseTime: MutableState<Boolean>,
    autoExpand: MutableState<Boolean>,
    settings: SettingsStore,
    context: Context,
    notifPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    scope: CoroutineScope,
    nav: NavHostController,
) {
    // 1. 复习提醒（开关）
    SettingsSwitchRow(
        title = "复习提醒",
        sub = "每天 ${reminderTime.value} 提醒你（开启时需要通知权限）",
        checked = reminderEnabled.value,
        onCheckedChange = ReminderToggleHandler(
            context = context,
            notifPermissionLauncher = notifPermissionLauncher,
            scope = scope,
            reminderEnabled = reminderEnabled,
            settings = settings,
            reminderTime = reminderTime,
        )
    )
    // The time opener is remembered without keys, so it keeps the chooseTime state passed on first
    // composition.
    DividerLine()

    // 2. 提醒时间
    SettingsRow(
        title = "提醒时间",
        right = "每天 ${reminderTime.value}",
        onClick = remember { ChooseTimeOpener(chooseTime) }
    )
    // intensityLabel gives "compact" and "loose" their own labels and maps any other stored value
    // to the standard label.
    DividerLine()

    // 3. 复习强度
    SettingsRow(
        title = "复习强度",
        sub = "影响间隔表，已排程的题不会被重排",
        right = intensityLabel(intensity.value),
        onClick = remember { ChooseIntensityOpener(chooseIntensity) }
    )
    // limitLabel parses dailyLimit as an integer, so "20" shows 20 道. "0", "-5" and "abc" all show
    // 不限, because toIntOrNull yields null or takeIf rejects the non-positive value.
    DividerLine()

    // 4. 每日复习上限
    SettingsRow(
        title = "每日复习上限",
        sub = "按当天已完成数量计算剩余安排",
        right = limitLabel(dailyLimit.value),
        onClick = remember { ChooseLimitOpener(chooseLimit) }
    )
    // dailyMinutesLabel turns 0 or any negative value into 不限 and 30 into 30 分钟.
    DividerLine()

    // 5. 每日复习时间
    SettingsRow(
        title = "每日复习时间",
        sub = "与每日题数上限一起生效",
        right = dailyMinutesLabel(dailyMinutes.intValue),
        onClick = remember { ChooseDailyMinutesOpener(chooseDailyMinutes) }
    )
    // Only the exact value "ai" shows the AI label, and any other judgeMode shows 自判. The subtitle
    // follows hasAnyProvider, but the row stays clickable either way.
    DividerLine()

    // 6. 判分方式
    SettingsRow(
        title = "判分方式",
        sub = if (hasAnyProvider.value) "AI 判分由你选的模型给出结论" else "AI 判分需要先配置供应商",
        right = if (judgeMode.value == "ai") "AI 判分" else "自判",
        onClick = remember { ChooseJudgeOpener(chooseJudge) }
    )
    // Unlike the other rows, this one navigates to the "memory" route through an inline lambda
    // instead of a remembered action object.
    DividerLine()

    // 7. 变式审核
    SettingsRow(
        title = "变式审核",
        sub = "相似度、逻辑审核及拒绝次数上限",
        onClick = {
            nav.navigate("memory")
        }
    )
    // AutoExpandSetter is built on every recomposition and receives autoExpand, the scope and the
    // settings store. What it writes is decided inside it, not in this composable.
    DividerLine()

    // 8. 答案自动展开
    SettingsSwitchRow(
        title = "答案自动展开",
        sub = "生成完成后自动打开解析",
        checked = autoExpand.value,
        onCheckedChange = AutoExpandSetter(
            autoExpand = autoExpand,
            scope = scope,
            settings = settings,
        )
    )
}

/** 复习强度的显示名。 */
internal fun intensityLabel(value: String): String = when (value) {
    "compact" -> "紧凑"
    "loose" -> "宽松"
    else -> "标准"
}

/** 每日复习上限的显示名；0 或空为不限。 */
internal fun limitLabel(value: String): String = value.toIntOrNull()?.takeIf { it > 0 }?.let { "$it 道" } ?: "不限"

/** 每日复习时间的显示名。 */
internal fun dailyMinutesLabel(minutes: Int): String = if (minutes <= 0) "不限" else "$minutes 分钟"
