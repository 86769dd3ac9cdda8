/*
 * Drops the page's preview, sets display and view mode 4 with enhanced filter mode 2, and marks
 * the page's edit dirty.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableIntState

private class EnhancedGrayscaleFilterAction(
  private val path: String,
  private val displayMode: MutableIntState,
) : () -> Unit {
  override fun invoke() {
    CaptureSession.clearPreview(path)
    displayMode.intValue = 4
    CaptureSession.editOf(path).apply {
      useEnhanced = true
      filterMode = 2
      viewMode = 4
      dirty = true
    }
  }
}
