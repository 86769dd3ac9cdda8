/*
 * Produces the question for one one-based slot. It reuses the artifact stored under "slot:index"
 * when allowed and parseable; otherwise it generates a new question and stores that under the same
 * key.
 */
package com.quadabex.study.ai

import com.quadabex.study.ai.Brain.GenerationAttempt
import com.quadabex.study.review.VariantCodec
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun Brain.slotAttempt(
    canReuse: Boolean, requestContext: AiRequestContext?, index: Int, epoch: Long,
    subject: String, kpNames: List<String>, weakPoints: List<String>, difficulty: String,
    types: List<String>, reference: List<String>, count: Int, seed: String,
): GenerationAttempt {
    // A previously stored question for this slot is reused only if it still parses successfully.
    val cached = if (canReuse) {
        // The stored JSON is wrapped as a one-item "questions" array so the batch parser can read
        // it. A missing artifact or failed parse leaves cached null.
        requestContext?.readArtifact?.invoke("slot:$index")
            ?.let { parseGeneratedQuestion(JSONObject().put("questions", JSONArray().put(JSONObject(it))).toString()) }
            ?.takeIf { it.ok }
    } else {
        null
    }
    // Slots are one-based, so the type pick uses index-1: slot 4 with 3 types takes types[0].
    return when {
        // The epoch check comes first, so a stale request returns E1011 even when a cached
        // question exists.
        !AiClient.isCurrentEpoch(epoch) ->
            GenerationAttempt(OpResult(false, code = "E1011"))
        // A reused question is not written again; only newly generated non-null data is stored.
        cached != null -> GenerationAttempt(cached)
        else -> generateOne(
            subject, kpNames, weakPoints, difficulty, types.takeIf { it.isNotEmpty() }
                ?.let { listOf(it[index.dec() % it.size]) }.orEmpty(),
            reference, index, count, seed,
        ).also { attempt ->
            val q = attempt.result.data as GenQuestion?
            if (q != null) requestContext?.writeArtifact?.invoke("slot:$index", VariantCodec.encode(q).toString())
        }
    }
}
