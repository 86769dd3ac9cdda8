/*
 * Immutable record of a question's merged stem, its before and after JSON text, and an undone
 * flag; practiceSetId may be null.
 */
package com.quadabex.study.data

data class MergeLog(
    val id: String,
    val questionId: String,
    val mergedStem: String,
    val practiceSetId: String?,
    val beforeJson: String,
    val afterJson: String,
    val createdAt: Long,
    val undone: Boolean
)
