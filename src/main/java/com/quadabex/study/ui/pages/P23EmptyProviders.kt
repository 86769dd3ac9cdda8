/*
 * Composable empty-state block placed in a ColumnScope: a bold title, a hint that capability
 * bindings need a provider first, and a link navigating to the providers route.
 */
package com.quadabex.study.ui.pages

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.navigation.NavHostController
import com.quadabex.study.ui.components.Hint
import com.quadabex.study.ui.components.TextLink

internal class P23EmptyProviders(private val nav: NavHostController) {
    @Composable
    operator fun ColumnScope.invoke() {
        Text("还没有供应商", fontWeight = FontWeight.SemiBold)
        Hint("先添加一个 AI 供应商，能力绑定才有模型可选。")
        TextLink("去添加 →", onClick = { nav.navigate("providers") })
    }
}
