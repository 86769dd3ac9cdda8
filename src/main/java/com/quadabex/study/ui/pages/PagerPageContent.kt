/*
 * Renders one pager page. The current page shows the preview bitmap passed in by the caller. Other
 * pages show a downscaled thumbnail loaded from their image path. Placeholder text covers an image
 * path that is missing or a preview bitmap that is absent. Because the index and stage states are
 * read during composition, a change in either recomposes the page.
 */
package com.quadabex.study.ui.pages

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import com.quadabex.study.ui.theme.TextSizes

internal class PagerPageContent(
    private val showBmp: Bitmap?,
    private val index: MutableIntState,
    private val stage: MutableIntState,
) {
    @Composable
    operator fun invoke(pagerScope: PagerScope, page: Int) {
        // getOrNull makes a page past the end of CaptureSession.images show the dash placeholder
        // instead of throwing. For example, page 5 with five images shows the dash.
        val imagePath = CaptureSession.images.getOrNull(page)
        // showBmp is a plain constructor value, not state, so a new preview only reaches the page
        // through a new PagerPageContent.
        val pageBitmap = showBmp
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            when {
                imagePath == null -> Text(
                    "—",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = TextSizes.aux,
                )
                // Only the page equal to index uses showBmp. Other pages ignore it even when it is
                // non-null.
                page == index.intValue && pageBitmap != null -> Image(
                    bitmap = pageBitmap.asImageBitmap(),
                    contentDescription = "题图预览 ${page + 1}",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit,
                )
                // This is the current page with no bitmap. Stage 0 gets the unavailable message
                // that suggests deleting the image. Any other stage gets the in-progress message.
                page == index.intValue -> Text(
                    if (stage.intValue == 0) "图像不可用，可删掉这张" else "正在准备图像…",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = TextSizes.aux,
                )
                else -> {
                    // Pages other than the current one show a downscaled thumbnail
                    val thumb = rememberThumbBitmap(imagePath, 640)
                    // While the thumbnail is null nothing is drawn, so the page stays blank.
                    if (thumb != null) {
                        Image(
                            bitmap = thumb.asImageBitmap(),
                            contentDescription = "第 ${page + 1} 张",
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Fit,
                        )
                    }
                }
            }
        }
    }
}
