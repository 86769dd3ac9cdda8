/*
 * Renders one tag as a row, and its two buttons only write this tag into the shared editing or
 * deleting state. Whatever reads those states decides what happens next, and the row itself
 * changes no data.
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
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.quadabex.study.data.Tag
import com.quadabex.study.ui.theme.Dimens
import com.quadabex.study.ui.theme.TextSizes

/**
 * 分类标签卡片行：色点、名称，内置标签（cause_ 前缀）额外显示“内置”标记，
 * 末尾是编辑与删除按钮。
 */
@Composable
fun ColumnScope.P20ClassScreenCard(
    tag: Tag,
    editing: MutableState<Tag?>,
    deleting: MutableState<Tag?>,
) {
    // The built-in badge is chosen purely by id prefix. For example, id "cause_a" shows the badge
    // and "a" does not.
    val isCause = tag.id.startsWith("cause_")
    Row(
        Modifier.fillMaxWidth()
            .padding(start = Dimens.s3, top = Dimens.s1, end = Dimens.s1, bottom = Dimens.s1),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The color dot's fill comes from the tag's stored hex string through parseHexColor.
        Box(
            Modifier.size(Dimens.s3).background(parseHexColor(tag.colorHex), CircleShape)
        )
        Spacer(Modifier.width(Dimens.s2))
        // weight(1f) gives the name all leftover width, which pushes the badge and both buttons to
        // the row's end.
        Text(tag.name, Modifier.weight(1f), fontSize = TextSizes.body)
        if (isCause) {
            Text(
                "内置",
                Modifier.padding(end = Dimens.s1),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = TextSizes.note,
            )
        }
        // remember keyed on tag keeps the same click lambda across recompositions and builds a new
        // one capturing the current tag only when the tag changes by equality.
        TextButton(onClick = remember(tag) { { editing.value = tag } }) { Text("编辑") }
        TextButton(onClick = remember(tag) { { deleting.value = tag } }) { Text("删除") }
    }
}
