package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

/**
 * 清除错误提示（清空错误按钮回调）。
 * Callback that clears the shared error state by setting it to null.
 */
internal class ClearErrorAction(
  private val error: MutableState<String?>,
) : () -> Unit {
  override fun invoke() {
    // Null is the no-error state for this field, so any message is dropped.
    error.value = null
  }
}
