/*
 * Draws the rotate-right icon, whose accessibility description names a clockwise 90-degree turn
 * and, for a nonzero rotation such as 180, appends the current angle.
 */
package com.quadabex.study.ui.pages

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.RotateRight
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState

private class RotateIconContent(
  private val rotation: MutableIntState,
) : @Composable () -> Unit {
  @Composable
  override fun invoke() {
    Icon(
      Icons.AutoMirrored.Filled.RotateRight,
      "顺时针旋转 90 度" +
        if (rotation.intValue == 0) ""
        else "，当前已旋转 ${rotation.intValue} 度",
    )
  }
}
