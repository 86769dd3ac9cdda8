/*
 * Refines the detected quad through Img only when det.ok; otherwise returns null.
 */
package com.quadabex.study.ui.pages

import android.graphics.Bitmap
import com.quadabex.study.util.Img

private suspend fun refinePrecise(det: Img.QuadResult, src: Bitmap): FloatArray? =
    if (det.ok) Img.refineQuadPrecise(src, det.quad) else null
