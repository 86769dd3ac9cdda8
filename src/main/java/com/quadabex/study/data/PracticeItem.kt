/*
 * One ordered item of a set; its question id, generated JSON, user answer and correctness may each
 * be null.
 */
package com.quadabex.study.data

data class PracticeItem(
    val id: String,
    val setId: String,
    val orderNo: Int,
    val questionId: String?,
    val generatedJson: String?,
    val userAnswer: String?,
    val correct: Boolean?,
    val judgeMode: String,
    val timeSpentMs: Long
)
