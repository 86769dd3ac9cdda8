/*
 * Callable click handler that sets the shared flag for the regeneration confirm dialog; repeated
 * calls keep it true.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

/** 打开重新生成的确认弹窗。 */
class ConfirmRegenAction(private val confirmRegen: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { confirmRegen.value = true }
}
