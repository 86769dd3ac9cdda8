package com.quadabex.study.ui.pages

import com.quadabex.study.data.AnswerRow
import com.quadabex.study.data.Question

/** 题目 + 作答 的加载结果。 */
internal data class AnswerLoad(
    val q: Question?,
    val answers: List<AnswerRow>,
    val preferred: AnswerRow?,
    val hasSolveAi: Boolean,
    val figures: Map<Int, String> = emptyMap(),
)
