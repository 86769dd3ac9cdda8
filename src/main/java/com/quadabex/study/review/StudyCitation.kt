/*
 * Formats a cited question with its path and a stem capped at 3000 characters.
 */
package com.quadabex.study.review

import com.quadabex.study.data.Question

data class StudyCitation(
    val question: Question,
    val path: String,
    val score: Double
) {
    fun cloudText(): String =
        "[错题 ${question.id}] 学科：${question.subjectName}；路径：$path\n题干：${question.stem.take(3000)}"
}
