/*
 * Fills a lazy row with one thumbnail per session image, each loaded from that image's preview
 * path. Tapping a thumbnail sets the shared index, and the thumbnail at that index gets the
 * primary-container background instead of the surface color. Labels are 1-based while the index is
 * 0-based.
 */
package com.quadabex.study.ui.pages

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

import com.quadabex.study.ui.theme.Dimens
import com.quadabex.study.ui.theme.Shapes

/** 底部缩略图条：点缩略图切换当前页，当前页高亮。 */
private class ThumbnailStripContent(
  private val index: MutableIntState,
) : (LazyListScope) -> Unit {
  /**
   * Each click lambda is remembered per index i, so recomposition reuses it while i stays the
   * same. The background comes after padding and size in the modifier chain, so it fills only the
   * 56 dp box.
   */
  override fun invoke(lazyRow: LazyListScope) {
    // When rememberThumbBitmap returns null, that slot emits nothing, so no placeholder appears.
    lazyRow.items(CaptureSession.images.size) { i ->
      rememberThumbBitmap(CaptureSession.previewPath(CaptureSession.images[i]), 240)?.let { bmp ->
        Image(
          bitmap = bmp.asImageBitmap(),
          contentDescription = "第 ${i + 1} 张",
          contentScale = ContentScale.Crop,
          modifier = Modifier
            .padding(Dimens.s1)
            .size(56.dp)
            .clickable(onClick = remember(i) { { index.intValue = i } })
            .background(
              if (i == index.intValue) MaterialTheme.colorScheme.primaryContainer
              else Material3Surface(),
              Shapes.button,
            ),
        )
      }
    }
  }
}
