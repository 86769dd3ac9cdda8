package com.quadabex.study.ui.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.quadabex.study.ui.theme.Dimens
import com.quadabex.study.ui.theme.Shapes
import com.quadabex.study.ui.theme.TextSizes

// The HBar composable draws a labelled horizontal bar filled in proportion to a value,
// with an optional click handler.
@Composable
private fun HBar(label: String, value: Int, max: Int, color: Color, onClick: (() -> Unit)? = null) {
    // Guards max of zero or less, where dividing would give infinity or NaN, and clamps to 0..1.
    // For example, value 3 of max 4 fills 0.75, and value 6 of max 4 fills the whole bar.
    val r = if (max <= 0) 0f else (value.toFloat() / max).coerceIn(0f, 1f)
    // Clickable comes before padding, so the padded area is also part of the touch target.
    Column(Modifier.fillMaxWidth().then(if (onClick != null) Modifier.clickable { onClick() } else Modifier).padding(vertical = Dimens.S1)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(label, Modifier.weight(1f), fontSize = TextSizes.aux, maxLines = 1)
            Text(value.toString(), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = TextSizes.aux)
        }
        Spacer(Modifier.height(Dimens.S1))
        Box(Modifier.fillMaxWidth().height(Dimens.S2).background(MaterialTheme.colorScheme.surfaceVariant, Shapes.chip)) {
            // A zero or negative value leaves only the track.
            if (r > 0f) Box(Modifier.fillMaxWidth(r).height(Dimens.S2).background(color, Shapes.chip))
        }
    }
}
