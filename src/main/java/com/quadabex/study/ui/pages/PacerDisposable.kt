/*
 * Cancels whichever pacer the state holds when dispose runs, not when this is built, and skips a
 * null pacer.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.quadabex.study.ui.components.ChatStreamPacer

/** 离开页面时停掉节奏器。 */
private class PacerDisposable(private val pacerState: MutableState<ChatStreamPacer?>) : DisposableEffectResult {
    override fun dispose() {
        val p = pacerState.value
        p?.cancel()
    }
}
