/*
 * Calls the handle's checkpoint every 400 ms until the coroutine is cancelled. Any other failure
 * becomes a LOCAL_SAVE outcome.
 */
package com.quadabex.study.ai

import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

internal class AiTaskCheckpointLoop(private val handle: AiTaskHandle) {
    // 每 400ms 执行一次检查点；CancellationException 透传，
    // 其它异常视为本地保存失败：结束任务并取消其上下文。
    suspend fun run() {
        try {
            while (true) {
                delay(400L)
                handle.checkpoint()
            }
        } catch (e: CancellationException) {
            // Rethrown so that cancellation ends the loop instead of being reported as a save
            // failure.
            throw e
        } catch (e: Exception) {
            handle.finish(AiTaskOutcome(error = "LOCAL_SAVE", detail = "本地保存失败，请检查存储空间"))
            // Runs after finish, so the outcome is set before the context is cancelled.
            handle.context.cancel()
        }
    }
}
