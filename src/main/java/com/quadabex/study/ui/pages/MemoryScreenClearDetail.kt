/*
 * Resets the detail state to an empty string whenever this no-argument callback is invoked.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

internal class MemoryScreenClearDetail(
    private val detail: MutableState<String>
) : Function0<Unit> {

    override fun invoke() {
        setDetail(detail, "")
    }
}
