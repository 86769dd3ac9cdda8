/*
 * Returns src untouched unless corrected; otherwise warps quad q to the size Img.quadOutputSize
 * gives.
 */
package com.quadabex.study.ui.pages

import android.graphics.Bitmap
import com.quadabex.study.util.Img

private suspend fun rectify(corrected: Boolean, src: Bitmap, q: FloatArray): Bitmap {
    if (!corrected) return src
    val (w, h) = Img.quadOutputSize(src, q, 1600)
    return Img.warp(src, q, w, h)
}
