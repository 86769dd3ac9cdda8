/*
 * Builds lazy-list rows for reordering captured images, one row per string in the shared ordered
 * state. Each row shows an optional thumbnail, a one-based position label and move-up and
 * move-down buttons. A button click writes the result of moveCaptureImage back into the same
 * state, and that change triggers recomposition with the new order. Each string is also its item
 * key, so a row keeps its identity as it moves.
 */
package com.quadabex.study.ui.pages

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import com.quadabex.study.ui.theme.Dimens
import com.quadabex.study.ui.theme.Shapes

internal class CaptureImageOrderList(private val ordered: MutableState<List<String>>) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        // The rows and their index values come from this list, as it stands when the lazy content
        // is built.
        val images = ordered.value
        // Keying by the image string lets Compose follow each item across reorders instead of
        // matching rows by position.
        scope.itemsIndexed(items = images, key = { _, captureImage -> captureImage }) { index, captureImage ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = Dimens.S1),
                verticalAlignment = androidx.compose.ui.Alignment.CenterVertically
            ) {
                // If rememberThumbBitmap returns null, the row has no thumbnail and starts with
                // the label.
                rememberThumbBitmap(captureImage, 180)?.let { bitmap ->
                    Image(
                        bitmap = bitmap.asImageBitmap(),
                        contentDescription = "第 ${index + 1} 张照片",
                        modifier = Modifier
                            .size(width = 48.dp, height = 64.dp)
                            .clip(Shapes.card),
                        contentScale = ContentScale.Crop
                    )
                }
                // Positions are shown one-based, so index 0 is labelled 1.
                Text(
                    text = "第 ${index + 1} 张",
                    modifier = Modifier
                        .weight(1f)
                        .padding(start = Dimens.S2),
                    style = MaterialTheme.typography.bodyMedium
                )
                // The click reads the current state rather than the build-time list, then moves
                // the item one place earlier, for example from index 2 to index 1. The button is
                // disabled at index 0, so the target is never -1.
                IconButton(
                    onClick = {
                        val currentImages = ordered.value
                        ordered.value = moveCaptureImage(currentImages, index, index - 1)
                    },
                    enabled = index > 0
                ) {
                    Icon(
                        imageVector = Icons.Default.ArrowUpward,
                        contentDescription = "上移第 ${index + 1} 张"
                    )
                }
                // The button is disabled on the last row of the current state, so index + 1 always
                // stays in range. For example, with three images, index 2 cannot move down.
                IconButton(
                    onClick = {
                        val currentImages = ordered.value
                        ordered.value = moveCaptureImage(currentImages, index, index + 1)
                    },
                    enabled = index < ordered.value.lastIndex
                ) {
                    Icon(
                        imageVector = Icons.Default.ArrowDownward,
                        contentDescription = "下移第 ${index + 1} 张"
                    )
                }
            }
        }
    }
}
