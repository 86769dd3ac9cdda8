/*
 * Renders the cancel button that leaves selection mode and drops the current selection.
 */
package com.quadabex.study.ui.pages

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class BookSelectionCancel(
    private val selected: MutableState<Set<String>>,
    private val selectMode: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        // The selection is cleared as well, so no chosen ids carry over when selection mode is
        // entered again.
        TextButton(onClick = { selected.value = emptySet(); selectMode.value = false }) { Text("取消") }
    }
}
