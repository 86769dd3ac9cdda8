/*
 * No-argument callback that hides the info view by setting the shared flag to false.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

internal class ShowInfoDismiss(private val showInfo: MutableState<Boolean>): Function0<Unit> {
    override fun invoke() {
                showInfo.value = false
    }
}
