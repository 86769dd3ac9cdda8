/*
 * Composable shown inside a column after a restore: a heading, the restore message, and a link
 * that starts the reload-and-return-home flow. It shares restoredMessage with
 * RestoreAndReturnHome, which sets it to null once reloading finishes.
 */
package com.quadabex.study.ui.pages

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import androidx.navigation.NavHostController
import com.quadabex.study.data.Repo
import com.quadabex.study.ui.components.TextLink
import com.quadabex.study.ui.theme.TextSizes
import kotlinx.coroutines.CoroutineScope

/**
 * "已恢复" 区块：恢复提示文本 + 重新加载数据并回到首页的链接。
 */
@Composable
internal fun ColumnScope.RestoreSection(
    restoredMessage: MutableState<String?>,
    scope: CoroutineScope,
    repo: Repo,
    nav: NavHostController,
) {
    Text(
        "已恢复",
        color = MaterialTheme.colorScheme.primary,
        fontSize = TextSizes.section,
        fontWeight = FontWeight.SemiBold,
    )
    // The caller must show this section only while restoredMessage is non-null, because the !!
    // throws if it reads null.
    Text(restoredMessage.value!!, fontSize = TextSizes.aux)
    // A new RestoreAndReturnLink is built on each recomposition, capturing the current scope,
    // repo, message state and nav.
    TextLink(
        "重新加载数据并回到首页",
        onClick = RestoreAndReturnLink(scope, repo, restoredMessage, nav),
    )
}
