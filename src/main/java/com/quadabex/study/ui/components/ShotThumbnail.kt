/*
 * Decodes a shot file for thumbnails by passing 200 to decodeSampled; null passes through.
 */
package com.quadabex.study.ui.components

import android.graphics.Bitmap
import java.io.File

internal fun decodeShotThumbnail(file: File): Bitmap? {
    return decodeSampled(file, 200)
}
