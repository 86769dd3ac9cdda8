/*
 * Private helper passing the file to decodeSampled with 1600, returning its nullable bitmap
 * unchanged.
 */
package com.quadabex.study.ui.components

import android.graphics.Bitmap
import java.io.File

private fun decodeFullScreenBitmap(file: File): Bitmap? {
    return decodeSampled(file, 1600)
}
