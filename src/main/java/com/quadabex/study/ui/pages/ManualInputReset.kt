/*
 * Callback that clears the manual input text, then marks the manual input as open.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

internal class ManualInputReset(
  private val manualText: MutableState<String>,
  private val manualOpen: MutableState<Boolean>,
) : () -> Unit {
  override fun invoke() {
    manualText.value = ""
    manualOpen.value = true
  }
}
