package com.quadabex.study.ui.pages

import com.quadabex.study.data.AnswerRow
import com.quadabex.study.data.Question

/** 题详情聚合数据：题目、首选答案、答案数与各类 AI 结果是否已有。 */
internal data class DetailLoad(
    val q: Question?,
    val preferred: AnswerRow?,
    val answerCount: Int,
    val hasSolveAi: Boolean,
    val hasChatAi: Boolean,
    // 题中插图，按位置索引。
    val figures: Map<Int, String> = emptyMap()
)
