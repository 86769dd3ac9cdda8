/*
 * Writes a capture preview into the app cache directory and turns any thrown failure into null for
 * the caller.
 */
package com.quadabex.study.ui.pages

import android.content.Context
import android.graphics.Bitmap
import java.io.File

internal fun writeCapturePreviewOrNull(context: Context, path: String, bitmap: Bitmap): File? =
    runCatching { writeCapturePreview(context.cacheDir, path, bitmap) }.getOrNull()
