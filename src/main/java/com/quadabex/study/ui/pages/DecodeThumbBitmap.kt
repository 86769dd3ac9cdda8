/*
 * Forwards a thumbnail decode for a file path and requested size to Img.decodeUpright.
 */
package com.quadabex.study.ui.pages

import android.graphics.Bitmap
import com.quadabex.study.util.Img

internal suspend fun decodeThumbBitmap(path: String, requestedSize: Int): Bitmap? =
    Img.decodeUpright(path, requestedSize)
