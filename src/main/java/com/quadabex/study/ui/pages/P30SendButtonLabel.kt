/*
 * Labels the send button from the selected-citation set and recomposes when that set changes.
 */
package com.quadabex.study.ui.pages

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.P30SendButtonLabel(selectedCitationsState: MutableState<Set<String>>) {
    val selected = selectedCitationsState.value
    // An empty selection shows "只发消息" (send message only); any selection shows "确认发送" (confirm
    // send).
    Text(if (selected.isEmpty()) "只发消息" else "确认发送")
}
