package com.quadabex.study.ui.pages

/**
 * 一行展示所需的全部字段。
 */
internal data class BookRowUi(
    val id: String,
    val stem: String,
    val subjectName: String,
    val kpTop: List<String>,
    val extraKp: Int,
    val mastery: Int,
    val wrongCount: Int,
    val needsReview: Boolean,
)
