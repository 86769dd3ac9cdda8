/*
 * Drops the page's preview, sets display and view mode 3 with enhanced filter mode 1, and marks
 * the page's edit dirty.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableIntState

private class EnhancedBlackWhiteFilterAction(
  private val path: String,
  private val displayMode: MutableIntState,
) : () -> Unit {
  override fun invoke() {
    CaptureSession.clearPreview(path)
    displayMode.intValue = 3
    CaptureSession.editOf(path).apply {
      useEnhanced = true
      filterMode = 1
      viewMode = 3
      dirty = true
    }
  }
}
