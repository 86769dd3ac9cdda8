package com.quadabex.study.data

/**
 * 题目数据类。
 */
data class Question(
    val id: String,
    val stem: String,
    val stemPlain: String,
    val optionsJson: String = "",
    val figureCount: Int = 0,
    val subjectId: String = "",
    val subjectName: String = "",
    val sourceType: String = "homework",
    val difficulty: Int? = null,
    val needsReview: Boolean = false,
    val answerState: String = "none",
    val fingerprint: String = "",
    val originPracticeSetId: String? = null,
    val note: String = "",
    val myAnswer: String = "",
    val correctAnswer: String = "",
    val deletedAt: Long? = null,
    val createdAt: Long = 0L,
    val updatedAt: Long = 0L,
    val kpNames: List<String> = emptyList(),
    val tagNames: List<String> = emptyList(),
    val causeNames: List<String> = emptyList(),
    val wrongCount: Int = 0,
    val mastery: Int = 0,
    val dueAt: Long = 0L,
    val thumbPath: String? = null,
    val hasAnswer: Boolean = false
)
