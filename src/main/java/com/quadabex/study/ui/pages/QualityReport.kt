/*
 * Calls Img.quality for src with no quad and the last flag false.
 */
package com.quadabex.study.ui.pages

import android.graphics.Bitmap
import com.quadabex.study.util.Img

private suspend fun qualityReport(src: Bitmap, origLong: Int) =
    Img.quality(src, null, origLong, false)
