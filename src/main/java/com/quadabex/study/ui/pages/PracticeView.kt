/*
 * Immutable view of one practice item, holding its stem, option pairs, answer, solution, type and
 * kp tags, with optional figures, diagrams, source Question and saved result.
 */
package com.quadabex.study.ui.pages

import com.quadabex.study.data.Question

/**
 * The fields after subjectId have empty or null defaults, so callers can leave them out.
 */
internal data class PracticeView(
    val itemId: String,
    val questionId: String?,
    val isGenerated: Boolean,
    val stem: String,
    val options: List<Pair<String, String>>,
    val answer: String,
    val solution: String,
    val type: String,
    val kp: List<String>,
    val subjectId: String,
    val figures: Map<Int, String> = emptyMap(),
    val diagrams: String = "",
    val original: Question? = null,
    val savedAnswer: String? = null,
    val savedCorrect: Boolean? = null
)
