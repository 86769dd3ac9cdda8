package com.quadabex.study.ai

/**
 * A QuestionSource that never offers or returns any questions.
 */
object NullQuestionSource : QuestionSource {
    override fun available(): Boolean = false
    override suspend fun search(scope: PracticeScope): List<GenQuestion> = emptyList()
}
