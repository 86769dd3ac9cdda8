package com.quadabex.study.ui.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.quadabex.study.ui.theme.Dimens
import com.quadabex.study.ui.theme.Shapes
import com.quadabex.study.ui.theme.TextSizes

// One row of the knowledge-point tree; child rows are drawn recursively when expanded.
@Composable
private fun KpTreeRow(
    data: KpTreeRowData,
    depth: Int,
    expandedIds: Set<String>,
    onToggle: (String) -> Unit,
    onOpenBook: () -> Unit,
) {
    val hasChildren = data.children.isNotEmpty()
    val expanded = data.kp.id in expandedIds
    // Indent grows by 18dp per level, so depth 2 starts 36dp in. The whole row opens the book.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = (18 * depth).dp)
            .clickable(onClick = onOpenBook),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (hasChildren) {
            // The button takes its own tap, so tapping the arrow only toggles expansion and does
            // not open the book.
            IconButton(onClick = { onToggle(data.kp.id) }) {
                Icon(
                    imageVector = if (expanded) Icons.Default.ExpandMore else Icons.Default.ChevronRight,
                    contentDescription = if (expanded) "收起${data.kp.name}" else "展开${data.kp.name}",
                )
            }
        } else {
            // Leaf rows get a 48dp gap in place of the toggle button, so their chips and names
            // line up with siblings that have one.
            Spacer(modifier = Modifier.width(48.dp))
        }
        Box(
            modifier = Modifier
                .padding(end = Dimens.S2)
                .width(Dimens.S2)
                .height(Dimens.S2)
                .background(kpColor(data.wrong, data.mastery), Shapes.chip),
        )
        // The weight gives the name the leftover width, so long names are cut with an ellipsis and
        // the counts stay whole.
        Text(
            text = data.kp.name,
            modifier = Modifier.weight(1f),
            fontSize = TextSizes.aux,
            fontWeight = if (depth == 0) FontWeight.SemiBold else FontWeight.Normal,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        Text(
            text = "错 ${data.wrong} 道 · 掌握 ${data.mastery}/4",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = TextSizes.note,
        )
    }
    // Expansion is looked up by id in the caller's set, so children of a collapsed row are not
    // drawn at all. Ids still in the set reopen their subtrees when the parent is expanded again.
    if (expanded) {
        data.children.forEach { child ->
            KpTreeRow(
                data = child,
                depth = depth + 1,
                expandedIds = expandedIds,
                onToggle = onToggle,
                onOpenBook = onOpenBook,
            )
        }
    }
}

// Chip colour: grey without wrong answers, otherwise by mastery level.
private fun kpColor(wrong: Int, mastery: Int): Color = when {
    // The order of checks matters: a point with no wrong answers stays grey whatever its mastery.
    // Otherwise mastery 0–1 is orange, 2 is blue, and 3 or more is green.
    wrong <= 0 -> Color(0xFFB0BEC5)
    mastery <= 1 -> Color(0xFFFFB74D)
    mastery >= 3 -> Color(0xFF81C784)
    else -> Color(0xFF64B5F6)
}
