/*
 * Builds the version part of the about page as settings rows separated by divider lines: version
 * and build, contact, filing number, an expandable permissions note, an update check and feedback.
 * The permissions block uses the shared openedKey state under the key "perm_help". The update
 * row's callback is built from context and versionText, and the feedback row's callback from nav.
 */
package com.quadabex.study.ui.pages

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController

import com.quadabex.study.ui.components.DividerLine

@Composable
internal fun ColumnScope.AboutVersionSection(
    versionText: String,
    version: Pair<String, Int>,
    openedKey: MutableState<String>,
    context: Context,
    nav: NavHostController,
) {
    // The displayed name comes from versionText and the build number from version.second, so the
    // two values are passed separately.
    SettingsRow("版本", trailing = "$versionText · build ${version.second}")
    DividerLine()
    SettingsRow("开发者联系", sub = "developer@mail.example")
    DividerLine()
    SettingsRow("备案号", sub = "（待备案）")
    DividerLine()

    // This block shares openedKey with the FAQ and provider blocks, so it is expanded only while
    // P27AboutScreenOpenedKey returns "perm_help".
    ExpandBlock(
        "权限说明（只有这 3 个）",
        expanded = P27AboutScreenOpenedKey(openedKey) == "perm_help",
        onToggle = remember { PermHelpToggle(openedKey) },
        detail = "相机：只有你自己点「拍照录题」时才用，不拍照就不会申请。\n\n通知：只用于每日复习提醒，可以在「每日提醒」里关掉，关掉后不再打扰。\n\n网络：只有你主动点了要 AI 的功能（识别、判卷、陪聊）才联网；请求直连你自己填的 AI 服务商，不经过我们的服务器，我们也没有服务器。\n\n除此之外不申请定位、通讯录、通话记录、短信、读取已安装应用列表等任何权限。",
    )
    DividerLine()
    SettingsRow(
        "检查更新",
        sub = "当前 $versionText",
        onClick = CheckUpdateAction(context, versionText),
    )
    DividerLine()
    SettingsRow(
        "问题反馈",
        sub = "带上反馈包，问题会更好定位",
        onClick = OpenFeedbackAction(nav),
    )
}
