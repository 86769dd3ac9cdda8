/*
 * Wraps a bitmap so a suspend call runs Img.detectDocQuad on it.
 */
package com.quadabex.study.ui.pages

import android.graphics.Bitmap
import com.quadabex.study.util.Img

private class AutoCorrectDetect(
    private val src: Bitmap,
) {
    suspend operator fun invoke() = Img.detectDocQuad(src)
}
