/*
 * Builds the capture thumbnail strip: each image path becomes a card with its own select and
 * delete handlers. The caller owns the selected index and the image count as shared int states.
 * Selecting only writes the index. Deleting removes the image from CaptureSession, resyncs the
 * count and shifts the selection so it stays in range. The path list is fixed at construction, so
 * a removal shows once the caller passes a new snapshot.
 */
package com.quadabex.study.ui.pages

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import com.quadabex.study.ui.theme.Dimens
import com.quadabex.study.ui.theme.Shapes

/**
 * Content lambda for a lazy list, built from a snapshot of image paths and the caller's selection
 * and count holders.
 */
internal class ThumbnailRowContent(
    private val imageSnapshot: List<String>,
    private val selectedIndex: MutableIntState,
    private val count: MutableIntState
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        val imagesSnapshot = imageSnapshot
        val selectedIndexState = selectedIndex
        val countState = count
        // Keying by path lets a card keep its remembered handlers when an earlier image is deleted
        // and later items shift. Paths must therefore be unique in the list, as lazy list keys
        // must be.
        scope.itemsIndexed(
            items = imagesSnapshot,
            key = ThumbnailKeyFunction
        ) { index, capturePath ->
            val bitmap = rememberThumbBitmap(CaptureSession.previewPath(capturePath), 360)
            // A null preview renders nothing, but numbers still come from the list index, so the
            // visible numbering can skip an image.
            if (bitmap != null) {
                // The selected card gets a 2 dp primary border and the others a 1 dp outline; both
                // read the same selection state that clicking writes.
                Box(
                    modifier = Modifier
                        .size(width = 88.dp, height = 112.dp)
                        .clip(Shapes.card)
                        .background(Material3Surface())
                        .border(
                            width = (if (index == selectedIndexState.intValue) 2f else 1f).dp,
                            color = if (index == selectedIndexState.intValue) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outlineVariant,
                            shape = Shapes.card
                        )
                        .clickable(onClick = remember(index) { ThumbnailSelectAction(index, selectedIndexState) })
                ) {
                    // One-based number shared by the image description and the corner label, e.g.
                    // index 0 shows 1.
                    val displayIndex = index + 1
                    Image(
                        bitmap = bitmap.asImageBitmap(),
                        contentDescription = "第 " + displayIndex + " 张题图",
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(3.dp),
                        contentScale = ContentScale.Fit
                    )
                    // remember(index) rebuilds the handler when the card's position changes, so a
                    // shifted card deletes by its current index.
                    IconButton(
                        onClick = remember(index) { ThumbnailDeleteAction(index, selectedIndexState, countState) },
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .size(44.dp)
                    ) { ThumbnailIconContent(index) }
                    // Number badge in the bottom-start corner on a mostly opaque surface chip.
                    Text(
                        text = displayIndex.toString(),
                        modifier = Modifier
                            .align(Alignment.BottomStart)
                            .padding(Dimens.S1)
                            .background(
                                MaterialTheme.colorScheme.surface.copy(alpha = 0.9f),
                                Shapes.chip
                            )
                            .padding(horizontal = 6.dp, vertical = 2.dp),
                        style = MaterialTheme.typography.labelMedium
                    )
                }
            }
        }
    }
}

/** 缩略图的列表键：照片路径。 */
internal object ThumbnailKeyFunction : (Int, String) -> Any {
    /**
     * Ignores the index and returns the path, so item identity follows the image, not its
     * position.
     */
    override fun invoke(index: Int, path: String): Any = path
}

/** 点缩略图：选中这一张。 */
internal class ThumbnailSelectAction(
    private val index: Int,
    private val selectedIndex: MutableIntState,
) : () -> Unit {
    /**
     * Writing the shared state is enough: the borders re-render because they read it.
     */
    override fun invoke() { selectedIndex.intValue = index }
}

/** 删掉这一张：选中项落到仍在范围内的一张，计数跟着会话。 */
internal class ThumbnailDeleteAction(
    private val index: Int,
    private val selectedIndex: MutableIntState,
    private val count: MutableIntState,
) : () -> Unit {
    /**
     * Order matters: the session is changed first, so the count and the clamp below read the new
     * size.
     */
    override fun invoke() {
        CaptureSession.removeAt(index)
        // The count mirrors the session size, e.g. 4 becomes 3.
        count.intValue = CaptureSession.images.size
        val current = selectedIndex.intValue
        // Deleting before the selection shifts it down one to stay on the same image; otherwise it
        // stays. It is then capped at the new last index, or 0 when empty. Example with four
        // images, selected 3: deleting 1 gives 2, deleting 3 gives 3, capped to 2.
        selectedIndex.intValue = (if (index < current) current - 1 else current).coerceAtMost((CaptureSession.images.size - 1).coerceAtLeast(0))
    }
}

/**
 * The close icon's description uses the same one-based number as the card label.
 */
@Composable
internal fun ThumbnailIconContent(index: Int) {
    Icon(Icons.Filled.Close, contentDescription = "删除第 ${index + 1} 张")
}
