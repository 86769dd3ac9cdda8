/*
 * Composable column content for the help card on the settings page, with four rows and divider
 * lines between them. Each row's click runs its own navigation action, and all four actions share
 * the same nav controller.
 */
package com.quadabex.study.ui.pages

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.quadabex.study.ui.components.DividerLine

// 设置页“关于与帮助”卡片内的四个导航行。
class SettingsRowsContent(private val nav: NavHostController) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(column: ColumnScope) {
        // A new action object is built on each recomposition; since it only holds nav, the click
        // behaves the same every time.
        SettingsRow("关于与帮助", "版本 1.0.0-beta.2 / 使用说明 / 隐私政策", onClick = AboutNavAction(nav))
        DividerLine()
        SettingsRow("问题反馈", "反馈与诊断", onClick = FeedbackNavAction(nav))
        DividerLine()
        SettingsRow("错误码查询", "按错误码查原因与修正办法", onClick = ErrorCodeNavAction(nav))
        DividerLine()
        // No divider follows the last row, so dividers appear only between rows.
        SettingsRow("学习伙伴", "有话想说，随时聊聊", onClick = CompanionNavAction(nav))
    }
}
