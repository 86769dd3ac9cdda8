/*
 * Wraps Img.base64 for an OCR image path with fixed argument 1600.
 */
package com.quadabex.study.ui.pages

import com.quadabex.study.util.Img

internal fun ocrImageBase64(ocrPath: String): String? = Img.base64(ocrPath, 1600)
