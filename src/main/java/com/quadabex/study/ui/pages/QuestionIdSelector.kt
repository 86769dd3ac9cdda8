package com.quadabex.study.ui.pages

import com.quadabex.study.data.Question

/**
 * Single shared instance, so the selector stays equal everywhere it is passed; keys rows by
 * question id.
 */
internal data object QuestionIdSelector : (Question) -> Long {
    override fun invoke(question: Question): Long = question.id
}
