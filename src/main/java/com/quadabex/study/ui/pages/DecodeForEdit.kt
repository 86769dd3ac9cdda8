/*
 * Decodes the image at path for editing through Img, passing rot and 1600.
 */
package com.quadabex.study.ui.pages

import android.graphics.Bitmap
import com.quadabex.study.util.Img

private suspend fun decodeForEdit(path: String, rot: Int): Bitmap? =
    Img.decodeForEdit(path, 1600, rot)
