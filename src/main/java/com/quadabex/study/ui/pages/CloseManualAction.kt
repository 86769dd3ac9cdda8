/*
 * Callable click handler that hides the manual-answer dialog by clearing its shared open flag.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

/** 关闭手动答案弹窗。 */
class CloseManualAction(private val manualOpen: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { manualOpen.value = false }
}
