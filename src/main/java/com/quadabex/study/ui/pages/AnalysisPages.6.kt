package com.quadabex.study.ui.pages

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quadabex.study.data.Subject
import com.quadabex.study.ui.theme.Dimens
import com.quadabex.study.ui.theme.Shapes
import com.quadabex.study.ui.theme.TextSizes

// A horizontally scrolling row of subject chips, where the selected subject is highlighted
// and tapping a chip reports it.
@Composable
private fun KpSubjectSelector(subjects: List<com.quadabex.study.data.Subject>, selectedId: String, onSelect: (com.quadabex.study.data.Subject) -> Unit) {
    // The row scrolls sideways so any number of chips fits, and the scroll position is remembered
    // across recompositions.
    Row(
        Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(vertical = Dimens.s1),
        horizontalArrangement = Arrangement.spacedBy(Dimens.s2),
        verticalAlignment = Alignment.Top,
    ) {
        // Highlighting matches by id, so if selectedId matches no subject nothing is highlighted,
        // and subjects sharing an id are all highlighted.
        subjects.forEach { subject ->
            val selected = subject.id == selectedId
            // Every chip is at least 84dp wide so short names still give a usable tap target.
            // Tapping the already selected chip still calls onSelect.
            Card(
                modifier = Modifier
                    .widthIn(min = 84.dp)
                    .clickable { onSelect(subject) },
                shape = Shapes.chip,
                colors = CardDefaults.cardColors(
                    containerColor = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surfaceVariant,
                ),
            ) {
                // One line keeps chip heights uniform.
                Text(
                    subject.name,
                    Modifier.padding(horizontal = Dimens.s3, vertical = Dimens.s2),
                    color = if (selected) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = TextSizes.aux,
                    maxLines = 1,
                )
            }
        }
    }
}
