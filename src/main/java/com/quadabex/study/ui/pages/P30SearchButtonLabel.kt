/*
 * Draws the search button's label, which switches to a busy text while a search is running.
 */
package com.quadabex.study.ui.pages

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.P30SearchButtonLabel(retrievalBusyState: MutableState<Boolean>) {
    Text(if (retrievalBusyState.value) "查找中…" else "查找")
}
