package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

/** 清空错误按钮回调。 */
private class ClearErrorAction(
    private val error: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // Null means no error, so any message is dropped.
        error.value = null
    }
}
