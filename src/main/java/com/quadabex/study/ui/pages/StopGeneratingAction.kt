/*
 * Wraps the stopped flag, the session and the stream pacer into a no-argument callback that passes
 * all three to stopGenerating on each call.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState
import com.quadabex.study.data.ChatSession
import com.quadabex.study.ui.components.ChatStreamPacer

/** Stops an in-flight generation. */
internal class StopGeneratingAction(
    private val stopped: MutableState<Boolean>,
    private val session: MutableState<ChatSession?>,
    private val pacer: MutableState<ChatStreamPacer?>,
) : () -> Unit {
    override fun invoke() {
        stopGenerating(stopped, session, pacer)
    }
}
