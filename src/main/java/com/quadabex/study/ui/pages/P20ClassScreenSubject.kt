/*
 * Lists a subject's knowledge points in the given order, headed by their count. Points with a null
 * parentId get a larger primary-colored dot and medium-weight text, and points with any parent are
 * indented with a smaller muted dot. The list is not sorted or grouped here, so children appear
 * under their parent only if the caller already ordered it that way.
 */
package com.quadabex.study.ui.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.quadabex.study.data.Kp
import com.quadabex.study.ui.theme.Dimens
import com.quadabex.study.ui.theme.TextSizes

@Composable
fun ColumnScope.P20ClassScreenSubject(ofSubject: List<Kp>) {
    // The count includes both top-level and child points. An empty list shows "0 个知识点" and no
    // rows.
    Text(
        "${ofSubject.size} 个知识点",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = TextSizes.note,
    )
    ofSubject.forEach { k ->
        // 子知识点缩进
        val indent = if (k.parentId != null) Dimens.s4 else 0.dp
        Row(
            Modifier.fillMaxWidth()
                .padding(start = indent, top = 3.dp, bottom = 3.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The dot is Dimens.s2 for a top-level point and Dimens.s1 for a child.
            Box(
                Modifier.size(if (k.parentId == null) Dimens.s2 else Dimens.s1)
                    .background(
                        if (k.parentId == null) MaterialTheme.colorScheme.primary
                        else MaterialTheme.colorScheme.onSurfaceVariant,
                        CircleShape,
                    )
            )
            Spacer(Modifier.width(Dimens.s2))
            // Every style choice repeats the same parentId == null test, so each point is styled
            // either wholly as top-level or wholly as child.
            Text(
                k.name,
                color = if (k.parentId == null) MaterialTheme.colorScheme.onSurface
                else MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = if (k.parentId == null) TextSizes.aux else TextSizes.note,
                fontWeight = if (k.parentId == null) FontWeight.Medium else FontWeight.Normal,
            )
        }
    }
}
