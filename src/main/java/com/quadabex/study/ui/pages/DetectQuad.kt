/*
 * Forwards a bitmap to Img.detectDocQuad and returns its quad result unchanged.
 */
package com.quadabex.study.ui.pages

import android.graphics.Bitmap
import com.quadabex.study.util.Img

internal suspend fun detectQuad(src: Bitmap): Img.QuadResult = Img.detectDocQuad(src)
