/*
 * Regenerates one question at a zero-based index, passing along the reported issue and the
 * retained items, unless the epoch is stale.
 */
package com.quadabex.study.ai

import com.quadabex.study.ai.Brain.GenerationAttempt

internal suspend fun Brain.repairAttempt(
    index: Int, epoch: Long, subject: String, kpNames: List<String>, weakPoints: List<String>,
    difficulty: String, types: List<String>, reference: List<String>, count: Int, seed: String,
    issue: String, retained: List<String>,
): Pair<Int, GenerationAttempt> {
    // A stale epoch returns failure code E1011 without calling the generator.
    if (!AiClient.isCurrentEpoch(epoch)) {
        return index to GenerationAttempt(OpResult(false, code = "E1011"))
    }
    // Types cycle by the zero-based index, so index 4 with 3 types picks types[1]; generateOne
    // receives the one-based slot index+1.
    return index to generateOne(
        subject, kpNames, weakPoints, difficulty, types.takeIf { it.isNotEmpty() }
            ?.let { listOf(it[index % it.size]) }.orEmpty(),
        reference, index + 1, count, seed,
        issue,
        retained,
    )
}
