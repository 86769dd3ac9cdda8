/*
 * Generates count question slots in parallel on the IO dispatcher and returns their attempts in
 * slot order 1..count.
 */
package com.quadabex.study.ai

import com.quadabex.study.ai.Brain.GenerationAttempt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

internal suspend fun Brain.slotAttempts(
    count: Int, canReuse: Boolean, requestContext: AiRequestContext?, epoch: Long,
    subject: String, kpNames: List<String>, weakPoints: List<String>, difficulty: String,
    types: List<String>, reference: List<String>, seed: String,
): List<GenerationAttempt> = coroutineScope {
    (1..count).map { index ->
        async(Dispatchers.IO) {
            // Every slot shares the same epoch and context. A count of zero or less yields an
            // empty list, and any thrown failure cancels the rest.
            slotAttempt(canReuse, requestContext, index, epoch, subject, kpNames, weakPoints, difficulty, types, reference, count, seed)
        }
    }.awaitAll()
}
