/*
 * Dismiss callback that hides the clear-cache confirmation by setting its shared flag back to
 * false.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

/**
 * 关闭"清空缓存"二次确认。
 */
internal class ConfirmClearCacheDismiss(
    private val confirmClearCache: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        confirmClearCache.value = false
    }
}
