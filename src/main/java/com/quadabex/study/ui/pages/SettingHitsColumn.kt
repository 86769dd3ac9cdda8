package com.quadabex.study.ui.pages

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import androidx.navigation.NavHostController
import com.quadabex.study.ui.components.Hint
import com.quadabex.study.ui.theme.TextSizes
import com.quadabex.study.util.SettingsStore
import kotlinx.coroutines.CoroutineScope

/** 设置搜索结果卡片内容：命中数量提示与每个命中项的行。 */
internal fun settingHitsColumn(
    hits: List<SettingHit>,
    nav: NavHostController,
    scope: CoroutineScope,
    settingsQuery: MutableState<String>,
    chooseFont: MutableState<Boolean>,
    chooseTheme: MutableState<Boolean>,
    chooseJudge: MutableState<Boolean>,
    chooseIntensity: MutableState<Boolean>,
    chooseDailyMinutes: MutableState<Boolean>,
    chooseParallelism: MutableState<Boolean>,
    chooseTime: MutableState<Boolean>,
    autoExpand: MutableState<Boolean>,
    settings: SettingsStore,
    reduceMotion: MutableState<Boolean>,
    confirmClearCache: MutableState<Boolean>,
    showChatUi: MutableState<Boolean>,
    reminderEnabled: MutableState<Boolean>,
    context: Context,
    notifPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    reminderTime: MutableState<String>
): @Composable ColumnScope.() -> Unit = {
    Text(
        if (hits.isEmpty()) "没搜到匹配的设置项" else "找到 ${hits.size} 项",
        fontSize = TextSizes.body, fontWeight = FontWeight.SemiBold
    )
    if (hits.isEmpty()) Hint("换个说法试试：「字号」「提醒」「备份」「供应商」「错误码」「深色」。")
    hits.forEach { h ->
        SettingsRow(
            h.title, h.group,
            onClick = SettingRowClick(
                h,
                nav,
                scope,
                settingsQuery,
                chooseFont,
                chooseTheme,
                chooseJudge,
                chooseIntensity,
                chooseDailyMinutes,
                chooseParallelism,
                chooseTime,
                autoExpand,
                settings,
                reduceMotion,
                confirmClearCache,
                showChatUi,
                reminderEnabled,
                context,
                notifPermissionLauncher,
                reminderTime
            )
        )
    }
}
