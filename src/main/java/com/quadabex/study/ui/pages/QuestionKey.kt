/*
 * Keys each row by question id, so ids must be unique within the list.
 */
package com.quadabex.study.ui.pages

import com.quadabex.study.data.Question

private object QuestionKey : (Question) -> Any {
    override fun invoke(it: Question) = it.id
}
