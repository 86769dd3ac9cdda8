/*
 * A selector that returns a question's id, typed as Any for generic callers.
 */
package com.quadabex.study.ui.pages

import com.quadabex.study.data.Question

internal data object QuestionIdSelector : (Question) -> Any {
    override fun invoke(question: Question): Any = question.id
}
