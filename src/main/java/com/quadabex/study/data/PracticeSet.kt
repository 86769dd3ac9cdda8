/*
 * Immutable set summary whose source, difficulty and status are plain strings, with an item count
 * and creation time.
 */
package com.quadabex.study.data

data class PracticeSet(
    val id: String,
    val source: String,
    val count: Int,
    val difficulty: String,
    val status: String,
    val createdAt: Long
)
