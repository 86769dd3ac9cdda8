package com.quadabex.study.ai

/**
 * 练习范围：科目、知识点、薄弱知识点、题量、难度、题型与参照材料。
 */
data class PracticeScope(
    val subject: String = "",
    val subjectId: String = "",
    val kpNames: List<String> = emptyList(),
    val weakPoints: List<String> = emptyList(),
    val count: Int = 3,
    val difficulty: String = "",
    val types: List<String> = emptyList(),
    val reference: List<String> = emptyList()
)
