/*
 * Rotates a page clockwise, clearing its preview, output-ready flag and quad, and writes the new
 * angle to both the page edit and the shared rotation state.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/** 顺时针 90 度：同时作废原四点校正和预览。 */
internal class RotateRightAction(
  private val path: String,
  private val outputReady: MutableState<Boolean>,
  private val rotation: MutableIntState,
) : () -> Unit {
  override fun invoke() {
    CaptureSession.clearPreview(path)
    outputReady.value = false
    // Wraps around, so 270 becomes 0.
    val nextRotation = (rotation.intValue + 90) % 360
    CaptureSession.editOf(path).apply {
      quad = null
      dirty = true
    }.rotation = nextRotation
    rotation.intValue = nextRotation
  }
}
