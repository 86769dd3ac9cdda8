/*
 * Asks the attempt store whether this AI task's verdict has already been consumed for the current
 * session and question.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

import com.quadabex.study.ai.AiTaskSnapshot
import com.quadabex.study.data.Question
import com.quadabex.study.review.ReviewAttemptStore

internal class VerdictConsumedCheck(
    private val attempts: ReviewAttemptStore,
    private val current: Question?,
    private val task: AiTaskSnapshot,
    private val sidState: MutableState<String>,
) {
    /**
     * A null current question is sent as an empty question id.
     */
    suspend fun check(): Boolean =
        attempts.verdictConsumed(
            sidState.value,
            current?.id.orEmpty(),
            task.id,
        )

}
