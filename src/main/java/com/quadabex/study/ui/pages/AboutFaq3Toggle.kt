/*
 * Function object calling toggleOpenedKey with the shared state and the fixed key "faq3".
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

/**
 * 切换常见问题第 3 条的展开状态。
 */
internal class AboutFaq3Toggle(
    private val openedKeyState: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        toggleOpenedKey(openedKeyState, "faq3")
    }
}
