package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

/** 清除错误提示。 */
private class ClearErrorAction(
  private val error: MutableState<String?>,
) : () -> Unit {
  override fun invoke() {
    // Null is the no-error state for this field.
    error.value = null
  }
}
