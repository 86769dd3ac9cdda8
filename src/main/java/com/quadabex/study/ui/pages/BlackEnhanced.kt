package com.quadabex.study.ui.pages

import android.graphics.Bitmap
import com.quadabex.study.util.Img

// 增强失败返回 null
private suspend fun blackEnhanced(base: Bitmap): Bitmap? =
    runCatching { Img.enhanceBlack(base) }.getOrNull()
