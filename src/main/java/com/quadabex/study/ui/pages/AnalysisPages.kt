package com.quadabex.study.ui.pages

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import com.quadabex.study.ui.theme.Dimens
import com.quadabex.study.ui.theme.Shapes
import com.quadabex.study.ui.theme.TextSizes

// Segmented selector: one equally weighted card per option, the selected one highlighted.
@Composable
private fun SegRow(options: List<String>, selected: Int, onSelect: (Int) -> Unit) = Row(
    Modifier.fillMaxWidth().padding(vertical = Dimens.S1),
    horizontalArrangement = Arrangement.spacedBy(Dimens.S2),
    verticalAlignment = Alignment.Top
) {
    // Only the caller's selected index drives the highlight, so it changes only when the caller
    // passes a new index. An index outside options highlights nothing, and an empty list draws an
    // empty row.
    options.forEachIndexed { i, s ->
        val on = i == selected
        // weight(1f) gives each card an equal share of the width. Tapping reports the index even
        // when that option is already selected.
        Card(
            Modifier.weight(1f).clickable { onSelect(i) }, Shapes.chip,
            colors = CardDefaults.cardColors(containerColor = if (on) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surfaceVariant)
        ) {
            // fillMaxWidth lets the centred text span the whole card.
            Text(
                s, Modifier.fillMaxWidth().padding(vertical = Dimens.S2),
                color = if (on) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = TextSizes.aux, textAlign = TextAlign.Center
            )
        }
    }
}
