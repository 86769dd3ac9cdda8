/*
 * Renders a practice summary inside a column: a bold headline with total and correct counts, a
 * hint built from the wrong and unanswered counts, and a two-colour bar. The four counts are fixed
 * at construction and drawn through the ColumnScope extension invoke, so the caller must call it
 * from within a column.
 */
package com.quadabex.study.ui.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import com.quadabex.study.ui.components.Hint
import com.quadabex.study.ui.theme.Dimens
import com.quadabex.study.ui.theme.Shapes
import com.quadabex.study.ui.theme.TextSizes
import com.quadabex.study.ui.theme.danger
import com.quadabex.study.ui.theme.success

internal class P16CardContent(
    private val total: Int,
    private val right: Int,
    private val wrong: Int,
    private val blank: Int,
) {
    @Composable
    fun ColumnScope.invoke() {
        Text("$total 道，答对 $right 道", fontSize = TextSizes.statNumber, fontWeight = FontWeight.Bold)
        val parts = buildList {
            if (wrong > 0) add("答错 $wrong 道")
            if (blank > 0) add("未作答 $blank 道")
        }
        // With wrong=0 and blank=0 the list is empty and the all-correct message shows; with
        // wrong=2 and blank=1 both parts appear, joined by a middle dot.
        Hint(if (parts.isEmpty()) "全部答对，保持住" else parts.joinToString(" · "))
        Spacer(Modifier.height(Dimens.s2))
        // Progress bar: correct share in green, the rest in red.
        Row(
            Modifier.fillMaxWidth().height(Dimens.s2)
                .clip(Shapes.chip).background(MaterialTheme.colorScheme.surfaceVariant),
        ) {
            // Modifier.weight rejects a zero weight, so each segment is added only when its count
            // is positive.
            if (right > 0) {
                Box(
                    Modifier
                        .weight(right.toFloat())
                        .fillMaxHeight()
                        .background(success),
                )
            }
            // The red share is everything not correct, so wrong and blank are not used here; for
            // example, total 10 and right 7 give weights 7 and 3, filling 70% and 30% of the
            // width.
            val gap = total - right
            if (gap > 0) {
                Box(
                    Modifier
                        .weight(gap.toFloat())
                        .fillMaxHeight()
                        .background(danger),
                )
            }
        }
    }
}
