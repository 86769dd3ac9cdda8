/*
 * Contract for question providers: check availability, then search by scope.
 */
package com.quadabex.study.ai

/** 题目来源。 */
interface QuestionSource {
    /** 是否可用。 */
    fun available(): Boolean
    suspend fun search(scope: PracticeScope): List<GenQuestion>
}
