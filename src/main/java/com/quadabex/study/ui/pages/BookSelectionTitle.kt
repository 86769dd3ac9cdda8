/*
 * Shows how many questions are selected as a one-line title. For example, three chosen ids render
 * as 已选 3 道.
 */
package com.quadabex.study.ui.pages

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import com.quadabex.study.ui.theme.TextSizes

internal class BookSelectionTitle(
    private val selected: MutableState<Set<String>>,
) {
    @Composable
    operator fun invoke() {
        // Reading selected.value here makes the title recompose whenever the set changes. Long
        // text is cut to one line with an ellipsis.
        Text("已选 ${selected.value.size} 道", fontSize = TextSizes.section, fontWeight = FontWeight.SemiBold, overflow = TextOverflow.Ellipsis, maxLines = 1,
        )
    }
}
