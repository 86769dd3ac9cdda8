/*
 * One review session's times and tallies; finishedAt is nullable and questionIds defaults to
 * empty.
 */
package com.quadabex.study.data

data class ReviewSessionRow(
    val id: String,
    val startedAt: Long,
    val finishedAt: Long?,
    val total: Int, val done: Int, val right: Int, val wrong: Int, val skipped: Int,
    val questionIds: List<String> = emptyList(),
)
