package com.quadabex.study.ui.pages

import com.quadabex.study.data.Question

private object QuestionIdSelector : Function1<Question, Any> {
    /**
     * Returns the question id, which stays the same when rows reorder.
     */
    override fun invoke(it: Question): Any = it.id

}
