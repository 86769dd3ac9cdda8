/*
 * Renders one dropdown entry whose click closes the menu through the shared boolean state and then
 * runs the report callback.
 */
package com.quadabex.study.ui.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class KnowledgeFlipCardDropdownContent(
    private val menu: MutableState<Boolean>,
    private val onReport: () -> Unit,
) {
    @Composable
    fun ColumnScope.Content() {
        DropdownMenuItem(
            text = { Text("报题") },
            onClick = {
                menu.value = false
                onReport()
            },
        )
    }
}
