/*
 * Decodes the image file at a path into a Bitmap, yielding null whenever decoding throws.
 */
package com.quadabex.study.ui.components

import android.graphics.Bitmap
import android.graphics.BitmapFactory

private suspend fun decodeStemFigureBitmap(path: String): Bitmap? =
    runCatching { BitmapFactory.decodeFile(path) }.getOrNull()
