package com.quadabex.study.ui.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import com.quadabex.study.data.AchievementDef
import com.quadabex.study.ui.theme.Dimens
import com.quadabex.study.ui.theme.Shapes
import com.quadabex.study.ui.theme.TextSizes
import com.quadabex.study.util.Dates

/**
 * unlockedAt is ignored while unlocked is false.
 */
@Composable
private fun AchievementCell(
    def: AchievementDef,
    unlocked: Boolean,
    unlockedAt: Long?,
    modifier: Modifier = Modifier,
) {
    // Locked cells use a fixed grey in every theme. The caption reuses the same grey.
    val tint = if (unlocked) MaterialTheme.colorScheme.primary
    else Color(0xFF9E9E9E)
    val cellBg = if (unlocked) MaterialTheme.colorScheme.primary.copy(alpha = 0.08f)
    else MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.6f)
    // The first padding comes before background, so it leaves an untinted gap on the end and
    // bottom edges between cells. The second padding insets the content inside the tinted box.
    Column(
        modifier = modifier
            .padding(end = Dimens.S2, bottom = Dimens.S2)
            .background(cellBg, Shapes.button)
            .padding(horizontal = Dimens.S2, vertical = Dimens.S2),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = if (unlocked) "★" else "☆",
                color = tint,
                fontSize = TextSizes.aux,
            )
            Spacer(Modifier.width(Dimens.S1))
            // The title is clipped to one line so the star row keeps one height.
            Text(
                text = def.title,
                color = tint,
                fontSize = TextSizes.aux,
                fontWeight = if (unlocked) FontWeight.SemiBold else FontWeight.Normal,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        val caption = if (unlocked) {
            // A cell can be unlocked with no timestamp. It then shows the bare label with no date.
            unlockedAt?.let { "已解锁 · ${Dates.dayKey(it)}" } ?: "已解锁"
        } else {
            def.hint
        }
        Text(
            text = caption,
            color = if (unlocked) MaterialTheme.colorScheme.onSurfaceVariant else Color(0xFF9E9E9E),
            fontSize = TextSizes.note,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
