/*
 * Shows the "latest" label in a row. The label is tinted primary when the shared selected version
 * is 0, and muted otherwise.
 */
package com.quadabex.study.ui.pages

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import com.quadabex.study.ui.theme.TextSizes

internal class LatestVersionLabel(
  private val selectedVersion: MutableIntState,
) {
  @Composable
  operator fun invoke(scope: RowScope) {
    // Version 0 is the value ResetVersionAction writes, and it is the one treated as selected
    // here.
    val color = if (selectedVersion.intValue == 0) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant
    Text("最新", fontSize = TextSizes.note, color = color)
  }
}
