/*
 * Serves practice questions from the local repository. It reports itself available only when the
 * repository holds at least one question. It then draws random questions matching the scope's
 * subject, knowledge points and weak points, and converts each one to a GenQuestion.
 */
package com.quadabex.study.ai

import com.quadabex.study.data.Question
import com.quadabex.study.data.Repo

class LocalBankQuestionSource(private val repo: Repo) : QuestionSource {
    override fun available(): Boolean = repo.countQuestions() > 0

    override suspend fun search(scope: PracticeScope): List<GenQuestion> {
        if (!available()) return emptyList()
        // Caps the request to 1..20: a count of 50 asks for 20, and 0 asks for 1.
        val count = scope.count.coerceIn(1, 20)
        return repo.randomQuestionsForPractice(
            scope.subjectId,
            scope.kpNames,
            scope.weakPoints,
            count
        ).map { it.toGenQuestion() }
    }

    /**
     * Prefers the plain stem when it is non-blank, passes the untrimmed options JSON through,
     * leaves solution empty and defaults a missing difficulty to 3.
     */
    private fun Question.toGenQuestion(): GenQuestion {
        val trimmedOptions = optionsJson.trim()
        return GenQuestion(
            stem = stemPlain.ifBlank { stem },
            optionsJson = optionsJson,
            answer = correctAnswer,
            solution = "",
            type = when {
                // An array longer than "[]" means choice; otherwise a blank answer marks a
                // solution question, and anything else is fill.
                trimmedOptions.startsWith("[") && trimmedOptions.length > 2 -> "choice"
                correctAnswer.isBlank() -> "solution"
                else -> "fill"
            },
            kp = kpNames,
            difficulty = difficulty ?: 3
        )
    }
}
