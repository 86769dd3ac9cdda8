/*
 * Shows the verdict string given at construction as a Material 3 Text, meant for use as column
 * content.
 */
package com.quadabex.study.ui.pages

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.quadabex.study.ui.theme.TextSizes

internal class PracticeResultVerdictText constructor(
    private val verdict: String,
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        // Only the font size is set, from TextSizes.body; every other style comes from the
        // surrounding defaults.
        Text(
            text = verdict,
            fontSize = TextSizes.body,
        )
        return
    }
}
