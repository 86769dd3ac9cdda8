package com.quadabex.study.data

/**
 * 答案行。
 */
data class AnswerRow(
    val id: String,
    val questionId: String,
    val source: String,
    val finalAnswer: String,
    val stepsJson: String,
    val keyPointsJson: String,
    val pitfallsJson: String,
    val confidence: String,
    val version: Int,
    val isPreferred: Boolean,
    val providerId: String?,
    val modelId: String?,
    val tokensIn: Int,
    val tokensOut: Int,
    val status: String,
    val createdAt: Long
)
