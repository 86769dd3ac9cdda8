/*
 * Binds a suspending task body to one handle, so run() needs no arguments.
 */
package com.quadabex.study.ai

// 以给定 handle 运行任务体并返回其结果。
internal class AiTaskOutcomeRunner(
    private val block: suspend (AiTaskHandle) -> AiTaskOutcome,
    private val handle: AiTaskHandle,
) {
    /**
     * Exceptions thrown by block reach the caller unchanged.
     */
    suspend fun run(): AiTaskOutcome = block(handle)
}
