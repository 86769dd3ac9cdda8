package com.quadabex.study.data

/** 题目的父节点（错题本第一层：列表展示/查找/选中），带 SRS 状态。 */
data class ErrorClass(
    val id: String,
    val title: String,
    val source: String,
    val weight: Int,            // 题目重要程度
    val mastery: Int,
    val intervalIdx: Int,
    val dueAt: Long,
    val lastReviewedAt: Long?,
    val reviewCount: Int,
    val rightCount: Int,
    val wrongCount: Int,
    val status: String,         // active | wilted | archived
    val createdAt: Long,
    val updatedAt: Long,
    /** 关联的题目数量。 */
    val questionCount: Int = 0,
)
