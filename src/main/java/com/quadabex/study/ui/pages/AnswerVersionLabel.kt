/*
 * Shows one version tag for an AnswerRow and marks it when the user wrote it. It is coloured by
 * comparing the row against a selected-version state shared with the other labels.
 */
package com.quadabex.study.ui.pages

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import com.quadabex.study.data.AnswerRow
import com.quadabex.study.ui.theme.TextSizes

internal class AnswerVersionLabel(
    private val answer: AnswerRow,
    private val selectedVersion: MutableIntState,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        val version: Int = answer.version
        // Version 4 from "user" reads v4 followed by the marker; from any other source it is just
        // v4.
        val s = "v" + version + if (answer.source == "user") "（我）" else ""
        val note = TextSizes.note
        val colorScheme = MaterialTheme.colorScheme
        // The currently selected version is highlighted
        val color = if (selectedVersion.intValue == answer.version) colorScheme.primary else colorScheme.onSurfaceVariant
        // Because intValue is read during composition, the label recomposes when the shared
        // selection changes.
        Text(text = s, color = color, fontSize = note)
    }
}
