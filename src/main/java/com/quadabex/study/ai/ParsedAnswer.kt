/*
 * Holds a parsed answer: the final answer text, with its steps, key points and pitfalls stored as
 * JSON strings.
 */
package com.quadabex.study.ai

data class ParsedAnswer(
    val finalAnswer: String,
    val stepsJson: String,
    val keyPointsJson: String,
    val pitfallsJson: String,
    val confidence: String,
)
