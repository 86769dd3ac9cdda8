/*
 * A no-argument callback that hides the info display by clearing showInfo.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

private class HideInfoAction(
    private val showInfo: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        showInfo.value = false
    }
}
