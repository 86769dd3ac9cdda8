/*
 * Returns a Compose section for a column: a switch bound to the diagnostics flag and a hint whose
 * text follows that flag, so flipping the switch recomposes both.
 */
package com.quadabex.study.ui.pages

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.quadabex.study.ui.components.Hint

/**
 * Builds a lambda instead of drawing the UI directly, so callers must run it inside a ColumnScope;
 * the switch writes the passed MutableState, so anyone holding that state sees the choice.
 */
fun DiagnosticsSection(withDiagnosticsState: MutableState<Boolean>): @Composable ColumnScope.() -> Unit = {
    val withDiagnostics = withDiagnosticsState.value
    SettingsSwitchRow("包含设备信息与脱敏日志", "设备型号、系统版本、应用版本、最近日志（Key 与题目会被剔除）",
        withDiagnostics) { withDiagnosticsState.value = it }
    Hint(if (withDiagnosticsState.value) "开启时：反馈包 = 你填写的内容 + logs/app.log、device.json、counts.json、README；不含 API Key、题干正文、学习伙伴对话。" else
        "关闭时：反馈包只包含你填写的类型与描述，不含日志与设备信息——最干净，但定位问题会慢一些。")
}
