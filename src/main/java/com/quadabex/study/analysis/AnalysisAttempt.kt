/*
 * Records one answer to a question at a time, with flags for help or peeking.
 */
package com.quadabex.study.analysis

data class AnalysisAttempt(
    val questionId: String,
    val at: Long,
    val correct: Boolean?,
    val assisted: Boolean = false,
    val peeked: Boolean = false
) {
    /**
     * True only for a graded attempt (non-null result) made without help or peeking.
     */
    val independent get() = correct != null && !assisted && !peeked
}
