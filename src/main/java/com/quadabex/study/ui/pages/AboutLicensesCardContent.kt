/*
 * Renders a hard-coded list of bundled components with their license names, followed by buttons.
 * Each button records which license text to view by writing an identifier into the shared nullable
 * modelLicenseState. Only these buttons change state; the rows and closing hints are display only.
 */
package com.quadabex.study.ui.pages

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.quadabex.study.ui.components.DividerLine
import com.quadabex.study.ui.components.Hint
import com.quadabex.study.ui.theme.TextSizes

/**
 * 关于页「开源组件与许可」卡片内容：主流开源组件披露 + 长文本许可查看入口。
 */
internal class AboutLicensesCardContent(
    private val modelLicenseState: MutableState<String?>
) {
    @Composable
    operator fun invoke(cardScope: ColumnScope) {
            Text(
                text = "本应用基于以下开源组件构建：",
                fontSize = TextSizes.aux,
            )
            // Each row is a literal pair of component name and license label, so the list changes
            // only when these calls are edited.
            LicenseRow("AndroidX Core / Lifecycle / Activity", "Apache-2.0")
            LicenseRow("Jetpack Compose（UI / Material 3 / 图标库）", "Apache-2.0")
            LicenseRow("Navigation Compose", "Apache-2.0")
            LicenseRow("AndroidX Security Crypto（Key 加密）", "Apache-2.0")
            LicenseRow("Kotlin 标准库 / kotlinx.coroutines", "Apache-2.0")
            LicenseRow("SQLite（Android 系统内置）", "Public Domain")
            LicenseRow("ONNX Runtime Android / BGE-small-zh-v1.5", "MIT")
            LicenseRow("all-MiniLM-L6-v2 / exp4j", "Apache-2.0")
            LicenseRow("SQLCipher Android", "BSD-style")
            LicenseRow("sqlite-vec 0.1.9", "MIT")
            LicenseRow("OpenChemLib 2025.5.1（化学核心）", "BSD-3-Clause")

            // 需要展示长文本许可的组件：点击后记下要查看的许可文本
            TextButton(onClick = remember { { modelLicenseState.value = "MIT" } }) { Text("ONNX Runtime Android / BGE 模型（MIT）") }
            // Like the button above, remember caches the click lambda so recompositions reuse it,
            // and each click overwrites whatever identifier was stored before.
            TextButton(onClick = remember { { modelLicenseState.value = "MiniLM-Apache-2.0.txt" } }) { Text("all-MiniLM-L6-v2（Apache-2.0）") }
            TextButton(onClick = remember { { modelLicenseState.value = "sqlite-vec-MIT.txt" } }) { Text("sqlite-vec（MIT）") }
            TextButton(onClick = remember { { modelLicenseState.value = "OpenChemLib-BSD-3-Clause.txt" } }) { Text("OpenChemLib（BSD-3-Clause）") }
            // The divider separates the clickable license entries from the closing notes.
            DividerLine()
            Hint("组件许可由各自上游项目提供；模型与新增本地计算组件的许可全文可在上方离线查看。")
            Hint("本应用自身的代码、文案与视觉资产版权归开发者所有。")
    }
}
