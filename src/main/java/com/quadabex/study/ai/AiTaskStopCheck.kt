/*
 * Wraps a single checkpoint call on one handle in a suspend run method.
 */
package com.quadabex.study.ai

internal class AiTaskStopCheck(private val handle: AiTaskHandle) {
    // 执行一次检查点，忽略其抛出的任何异常。
    suspend fun run() {
        // runCatching also catches CancellationException, so cancellation during the checkpoint is
        // absorbed here as well.
        runCatching { handle.checkpoint() }
    }
}
