/*
 * Reruns generation concurrently for each flagged question and hands each issue text to its retry.
 * Results come back keyed by the same index.
 */
package com.quadabex.study.ai

import com.quadabex.study.ai.Brain.GenerationAttempt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

internal suspend fun Brain.repairAll(
    issues: Map<Int, String>, epoch: Long, subject: String, kpNames: List<String>,
    weakPoints: List<String>, difficulty: String, types: List<String>, reference: List<String>,
    count: Int, seed: String, retained: List<String>,
): Map<Int, GenerationAttempt> = coroutineScope {
    // Each repair runs on the IO dispatcher, and coroutineScope waits for all of them. If one
    // throws, its siblings are cancelled, and toMap keeps the original indices.
    issues.map { (index, issue) -> async(Dispatchers.IO) {
        repairAttempt(index, epoch, subject, kpNames, weakPoints, difficulty, types, reference, count, seed, issue, retained)
    } }.awaitAll().toMap()
}
