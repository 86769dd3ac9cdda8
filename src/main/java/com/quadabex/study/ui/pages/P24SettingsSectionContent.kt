/*
 * Renders the appearance rows of a settings card inside a caller-supplied ColumnScope, with a
 * DividerLine between each pair of rows. The theme, font size and chat UI rows only set shared
 * MutableState flags, and the pickers those flags open are shown elsewhere. The reduce-motion
 * switch is the one row that both changes state and persists it.
 */
package com.quadabex.study.ui.pages

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.quadabex.study.ui.components.DividerLine
import com.quadabex.study.util.SettingsStore
import kotlinx.coroutines.CoroutineScope

// ── 设置 拆分：SettingsSectionContent — 「外观」分区。主题/字号选择 + 减少动画开关 + 对话界面入口。
class P24SettingsSectionContent(
    private val theme: MutableState<String>,
    private val chooseTheme: MutableState<Boolean>,
    private val fontSize: MutableState<String>,
    private val chooseFont: MutableState<Boolean>,
    private val reduceMotion: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val settings: SettingsStore,
    private val showChatUi: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(cardScope: ColumnScope) {
        cardScope.run {
            // remember keeps the same click lambda across recompositions, so the row is not handed
            // a new instance each time.
            SettingsRow("外观", right = themeLabel(theme.value), onClick = remember { { chooseTheme.value = true } })
            DividerLine()
            // Only the value "large" shows 大; any other value, including an unknown one, shows 标准.
            SettingsRow("字号", right = if (fontSize.value == "large") "大" else "标准", onClick = remember { { chooseFont.value = true } })
            DividerLine()
            SettingsSwitchRow("减少动画", "关闭转场与共享元素动画", reduceMotion.value) { v ->
                reduceMotion.value = v
                // The in-memory state changes first, so the switch redraws at once, and the value
                // is then passed to saveBool with the shared scope.
                saveBool(scope, settings, "reduceMotion", v)
            }
            DividerLine()
            SettingsRow(
                "对话界面",
                "气泡圆角 · 文字大小 · 头像 · 时间分隔 · 分段发送 · 配色",
                onClick = remember { { showChatUi.value = true } },
            )
        }
    }
}
