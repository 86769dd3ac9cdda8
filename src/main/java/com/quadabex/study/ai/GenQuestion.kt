/*
 * Carries one practice question between question sources, with options and diagrams kept as JSON
 * strings.
 */
package com.quadabex.study.ai

data class GenQuestion(
    val stem: String,
    val optionsJson: String,
    val answer: String,
    val solution: String,
    val type: String,
    val kp: List<String>,
    val difficulty: Int,
    val diagramsJson: String = ""
)
