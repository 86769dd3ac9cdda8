/*
 * Stop handler that forwards the stop flag, session id, pacer and send job holders to
 * stopGenerating and reads none of them itself.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState
import com.quadabex.study.ui.components.ChatStreamPacer
import kotlinx.coroutines.Job

internal class StopLambda(
    private val stopped: MutableState<Boolean>,
    private val sessionId: MutableState<String?>,
    private val pacer: MutableState<ChatStreamPacer?>,
    private val sendJob: MutableState<Job?>,
) : () -> Unit {
    override fun invoke() {
        // The holders are passed rather than their values, so stopGenerating sees whatever job and
        // pacer they hold at tap time.
        stopGenerating(stopped, sessionId, pacer, sendJob)
    }
}
