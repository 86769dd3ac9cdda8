/*
 * Calls Img.quality with det.quad only if autoOk, and sets the last flag to autoOk or wasAuto.
 */
package com.quadabex.study.ui.pages

import android.graphics.Bitmap
import com.quadabex.study.util.Img

private suspend fun qualityAuto(
    src: Bitmap, autoOk: Boolean, det: Img.QuadResult, origLong: Int, wasAuto: Boolean
) = Img.quality(src, if (autoOk) det.quad else null, origLong, autoOk || wasAuto)
