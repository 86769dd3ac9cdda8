/*
 * Callback that resets the selected version to 0, the value LatestVersionLabel highlights as
 * latest.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableIntState

internal class ResetVersionAction(
  private val selectedVersion: MutableIntState,
) : () -> Unit {
  override fun invoke() {
    selectedVersion.intValue = 0
  }
}
