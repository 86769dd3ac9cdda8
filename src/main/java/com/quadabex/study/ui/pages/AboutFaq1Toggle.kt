/*
 * Callable object that passes the fixed key "faq1" and the shared state to toggleOpenedKey.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

/**
 * 切换常见问题第 1 条的展开状态。
 */
internal class AboutFaq1Toggle(
    private val openedKeyState: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        toggleOpenedKey(openedKeyState, "faq1")
    }
}
