/*
 * Composable card body for when no AI is set up: a semibold title, a hint and a link. Because it
 * implements the ColumnScope function type, it can be passed in as card content.
 */
package com.quadabex.study.ui.pages

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.navigation.NavHostController
import com.quadabex.study.ui.components.Hint
import com.quadabex.study.ui.components.TextLink

internal class HomeNoAiContent(private val nav: NavHostController) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(cardBox: ColumnScope) {
        Text("还没接入 AI", fontWeight = FontWeight.SemiBold)
        Hint("识别与解题用不了，其它功能照常")
        // A plain navigate call keeps this page underneath providers on the back stack.
        TextLink("去配置 →", onClick = { nav.navigate("providers") })
    }
}
