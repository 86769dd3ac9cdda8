package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableIntState

// ── 设置 拆分：TabSelect — 记录选中的 Tab 下标。
class P27TabSelect(private val tab: MutableIntState) : (Int) -> Unit {
    /**
     * Stores the index unchecked. The caller must pass a valid tab index.
     */
    override operator fun invoke(i: Int) {
        tab.intValue = i
    }
}
