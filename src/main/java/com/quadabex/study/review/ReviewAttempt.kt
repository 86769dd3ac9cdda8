/*
 * Stored state, answer, hint and generated content of one attempt.
 */
package com.quadabex.study.review

data class ReviewAttempt(
    val state: String,
    val answer: String,
    val hint: String,
    val generated: String
)
