/*
 * Applies Img.enhanceGray to base, and any thrown failure becomes null.
 */
package com.quadabex.study.ui.pages

import android.graphics.Bitmap
import com.quadabex.study.util.Img

private suspend fun grayEnhanced(base: Bitmap): Bitmap? =
    runCatching { Img.enhanceGray(base) }.getOrNull()
