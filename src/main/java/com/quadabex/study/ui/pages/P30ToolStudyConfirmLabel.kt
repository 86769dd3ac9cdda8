/*
 * Labels the tool-study confirm button: no ticked citation shows "不引用，继续" (continue without
 * citing), otherwise "确认引用" (confirm citations).
 */
package com.quadabex.study.ui.pages

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.P30ToolStudyConfirmLabel(selectedToolCitationsState: MutableState<Set<String>>) {
    val selected = selectedToolCitationsState.value
    Text(if (selected.isEmpty()) "不引用，继续" else "确认引用")
}
