/*
 * Runs Img.enhance on rect, and any thrown failure becomes a null result.
 */
package com.quadabex.study.ui.pages

import android.graphics.Bitmap
import com.quadabex.study.util.Img

// 高清增强结果：失败返回 null
private suspend fun enhanced(rect: Bitmap): Bitmap? = runCatching {
    Img.enhance(rect)
}.getOrNull()
