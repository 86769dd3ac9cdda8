/*
 * Records one practice answer as a callback, letting the result of that write decide whether any
 * follow-up runs.
 */
package com.quadabex.study.ui.pages

import com.quadabex.study.data.Repo

// Stores the answer; a wrong answer sends the question back to the wrong-question book.
internal class RecordFailureTransaction(
    private val repo: Repo,
    private val v: PracticeView,
    private val answerText: String,
    private val isCorrect: Boolean,
    private val mode: String,
    private val ms: Long,
    private val setId: String,
) : () -> Unit {
    override fun invoke() {
        val written = repo.answerPracticeItem(v.itemId, answerText, isCorrect, mode, ms)
        // Follow-up runs only for a written wrong answer; correct or unwritten answers stop here.
        if (written && !isCorrect) {
            if (v.isGenerated) {
                // A blank subjectId falls back to the first subject's id, or to an empty string
                // when no subjects exist.
                repo.flowBackQuestion(
                    v.stem,
                    v.subjectId.ifBlank { repo.subjects().firstOrNull()?.id.orEmpty() },
                    v.kp,
                    "练习错题",
                    answerText,
                    v.answer,
                    setId,
                    v.diagrams,
                )
            } else {
                v.questionId?.let { repo.grade(it, false) }
            }
        }
    }

}
