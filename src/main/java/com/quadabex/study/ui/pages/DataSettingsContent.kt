/*
 * Renders the data-settings section as six rows separated by dividers. Four rows navigate through
 * action objects wrapping the NavHostController. The other two only set confirmation flags owned
 * by the caller, so the actual confirmation is left to whatever observes those flags.
 */
package com.quadabex.study.ui.pages

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import com.quadabex.study.ui.components.DividerLine

@Composable
internal fun DataSettingsContent(
    nav: NavHostController,
    confirmClearCache: MutableState<Boolean>,
    companionCount: MutableIntState,
    confirmClearCompanion: MutableState<Boolean>,
) {
    // 1. 数据与备份
    SettingsRow(
        title = "数据与备份",
        sub = "备份 / 恢复 / 存储管理",
        onClick = NavigateBackupAction(nav)
    )
    DividerLine()

    // 2. 导出错题卷
    SettingsRow(
        title = "导出错题卷",
        sub = "生成 PDF 或长图",
        onClick = NavigateExportAction(nav)
    )
    DividerLine()

    // 3. 回收站
    SettingsRow(
        title = "回收站",
        sub = "删除 30 天后自动清除",
        onClick = NavigateTrashAction(nav)
    )
    DividerLine()

    // 4. 学习统计
    SettingsRow(
        title = "学习统计",
        onClick = NavigateStatsAction(nav)
    )
    // The clear-cache and clear-companion actions are wrapped in remember without keys, so each
    // keeps the MutableState it received on first composition. The navigation actions are rebuilt
    // on every recomposition.
    DividerLine()

    // 5. 清空缓存
    SettingsRow(
        title = "清空缓存",
        sub = "只清临时缓存，不动原图",
        onClick = remember { ConfirmClearCacheAction(confirmClearCache) }
    )
    // A count of zero or below falls to the no-records subtitle, while a count of 5 shows 本机共 5
    // 条消息. The title uses the theme's error color.
    DividerLine()

    // 6. 清空学习伙伴对话记录
    SettingsRow(
        title = "清空学习伙伴对话记录",
        sub = if (companionCount.intValue > 0) "本机共 ${companionCount.intValue} 条消息，仅本地删除" else "还没有对话记录",
        titleColor = MaterialTheme.colorScheme.error,
        onClick = remember { ConfirmClearCompanionAction(confirmClearCompanion) }
    )
}
