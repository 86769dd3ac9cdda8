package com.quadabex.study.data

/** 章节及其知识点的种子数据。 */
internal data class SeedKp(
    val subject: String,
    val chapter: String,
    val grade: String,
    val points: List<String>
)
