/*
 * Suspends until the job of each listed handle completes, waiting on them in list order.
 */
package com.quadabex.study.ai

internal class AiTaskResetJoin(private val running: List<AiTaskHandle>) {
    suspend fun run() {
        for (handle: AiTaskHandle in running) {
            // A handle with a null job is skipped.
            handle.job?.join()
        }
    }
}
