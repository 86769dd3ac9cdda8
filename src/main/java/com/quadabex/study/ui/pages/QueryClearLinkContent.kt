/*
 * Composable content that shows a clear link only while the shared search text is non-empty;
 * clicking the link empties that text, which hides the link again.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.quadabex.study.ui.components.TextLink

// 搜索内容非空时显示“清空”链接。
class QueryClearLinkContent(private val settingsQuery: MutableState<String>) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // With an empty query nothing is emitted; remember keeps one ClearQueryAction across
        // recompositions.
        if (settingsQuery.value.isNotEmpty()) TextLink("清空", onClick = remember { ClearQueryAction(settingsQuery) })
    }
}
