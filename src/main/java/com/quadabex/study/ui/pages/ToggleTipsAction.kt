/*
 * Flips the shared showTips flag between shown and hidden on each call.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

private class ToggleTipsAction(
  private val showTips: MutableState<Boolean>,
) : () -> Unit {
  override fun invoke() {
    showTips.value = !showTips.value
  }
}
