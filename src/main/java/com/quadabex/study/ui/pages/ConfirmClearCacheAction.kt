/*
 * Click handler that only sets the clear-cache confirmation flag and performs no clearing itself.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

internal class ConfirmClearCacheAction(private val confirmClearCache: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        confirmClearCache.value = true 
    }
}
