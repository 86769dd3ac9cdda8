/*
 * Gathers everything the answer page needs for one question in one suspend call, returning null if
 * any part fails.
 */
package com.quadabex.study.ui.pages

import com.quadabex.study.ai.Brain
import com.quadabex.study.ai.Capability
import com.quadabex.study.data.Repo
import com.quadabex.study.ui.components.figureMapOf

/** 读题目 + 各答案版本 + 首选答案 + 是否有解题 AI + 配图，失败返回 null。 */
internal suspend fun loadAnswerData(repo: Repo, questionId: String, brain: Brain): AnswerLoad? = try {
    // The five reads run in argument order; a Throwable from any of them turns the whole load into
    // null, so no partial AnswerLoad is ever returned.
    AnswerLoad(
        repo.question(questionId),
        repo.answers(questionId),
        repo.preferredAnswer(questionId),
        brain.hasAi(Capability.SOLVE),
        figureMapOf(repo.imagePaths(questionId, "figure")),
    )
} catch (e: Throwable) { null }
