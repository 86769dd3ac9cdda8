/*
 * Warps src along quad q to the size Img.quadOutputSize gives, then enhances the result.
 */
package com.quadabex.study.ui.pages

import android.graphics.Bitmap
import com.quadabex.study.util.Img

// 透视裁切 + 高清增强一步产出（失败不影响裁切图）
private suspend fun warpAndEnhance(src: Bitmap, q: FloatArray): Pair<Bitmap, Bitmap?> {
    val (w, h) = Img.quadOutputSize(src, q, 1600)
    val rect = Img.warp(src, q, w, h)
    // A failed enhancement gives null here, but rect is still returned.
    val en = runCatching { Img.enhance(rect) }.getOrNull()
    return rect to en
}
