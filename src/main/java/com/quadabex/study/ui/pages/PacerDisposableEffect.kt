package com.quadabex.study.ui.pages

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.quadabex.study.ui.components.ChatStreamPacer

// Cancels the active stream pacer when the effect leaves composition.
internal class PacerDisposableEffect(
    private val pacer: MutableState<ChatStreamPacer?>
) : DisposableEffectResult {
    /**
     * A null pacer means no stream is running, so nothing is cancelled.
     */
    override fun dispose() {
        pacer.value?.cancel()
    }
}
