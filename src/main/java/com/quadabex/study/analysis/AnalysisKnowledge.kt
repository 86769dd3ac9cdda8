/*
 * Links a question to a titled item within a subject, with an optional mastery score.
 */
package com.quadabex.study.analysis

data class AnalysisKnowledge(
    val questionId: String,
    val id: String,
    val title: String,
    val subjectId: String,
    val mastery: Int? = null
)
