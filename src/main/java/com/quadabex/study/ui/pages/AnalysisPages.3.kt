package com.quadabex.study.ui.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.quadabex.study.ui.theme.Dimens
import com.quadabex.study.ui.theme.Shapes
import com.quadabex.study.ui.theme.TextSizes
import kotlin.ranges.coerceIn

@Composable
private fun MiniBars(values: List<Int>, color: Color, height: Dp = 56.dp) {
    // An empty list gives 0 here, and then no bars are drawn at all.
    val max = values.maxOrNull() ?: 0
    Row(
        Modifier.fillMaxWidth().height(height),
        horizontalArrangement = Arrangement.spacedBy(Dimens.S1),
        verticalAlignment = Alignment.Bottom
    ) {
        // Each bar's height is a fraction of the largest value. For [2, 4, 8] the fractions are
        // 0.25, 0.5 and 1. Negative values clamp to 0, and a max of zero or less draws every bar
        // flat.
        values.forEach { v ->
            val frac = if (max <= 0) 0f else (v.toFloat() / max).coerceIn(0f, 1f)
            // Every slot takes an equal share of the width at full height, so the bar inside grows
            // upward from the bottom.
            Box(
                Modifier.weight(1f).fillMaxHeight(),
                contentAlignment = Alignment.BottomCenter
            ) {
                Box(
                    Modifier.fillMaxWidth().fillMaxHeight(frac)
                        .background(color.copy(alpha = 0.85f), RoundedCornerShape(topStart = Dimens.S1, topEnd = Dimens.S1))
                )
            }
        }
    }
}

@Composable
private fun MetricCard(label: String, value: String, modifier: Modifier = Modifier) {
    Card(
        modifier = modifier.padding(Dimens.S1),
        shape = Shapes.card,
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surface
        ),
        elevation = CardDefaults.cardElevation(Dimens.elevationCard)
    ) {
        // The value is shown above its label.
        Column(Modifier.padding(Dimens.S4)) {
            Text(
                value,
                fontSize = TextSizes.statNumber,
                fontWeight = FontWeight.SemiBold
            )
            Text(
                label,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = TextSizes.note
            )
        }
    }
}
