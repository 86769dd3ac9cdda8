package com.quadabex.study.data

/** 题库筛选条件 */
data class QFilter(
    val keyword: String = "",
    val subjectId: String? = null,   // null = 全部学科
    val kpId: String? = null,        // null = 全部知识点
    val cause: String? = null,       // null = 全部错因
    val mastery: Int? = null,        // null = 全部
    val sourceType: String? = null,
    val hasAnswer: Boolean? = null,
    val hasFigure: Boolean? = null,
    val needsReview: Boolean? = null,
    val onlyMastered: Boolean = false,
)
