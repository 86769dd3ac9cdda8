/*
 * Fetches the review attempt for the current session id and question, and decodes its generated
 * variant into an outcome.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

import com.quadabex.study.data.Question
import com.quadabex.study.review.ReviewAttempt
import com.quadabex.study.review.ReviewAttemptStore
import com.quadabex.study.review.VariantCodec
import com.quadabex.study.review.VariantOutcome

internal class AttemptLoader(
    private val attempts: ReviewAttemptStore,
    private val q: Question,
    private val sidState: MutableState<String>,
) {
    suspend fun load(): Pair<ReviewAttempt?, VariantOutcome?> {
        val attempt = attempts.get(sidState.value, q.id)
        // Outcome is null when no attempt exists or the attempt has no generated content.
        val outcome = attempt?.generated?.let { VariantCodec.outcome(it) }
        return attempt to outcome
    }

}
