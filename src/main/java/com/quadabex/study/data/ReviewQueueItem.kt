/*
 * Pairs a question with its nullable class id and title and a numeric priority.
 */
package com.quadabex.study.data

data class ReviewQueueItem(
    val question: Question,
    val classId: String?,
    val classTitle: String?,
    val priority: Double,
)
