/*
 * Returns 0 for every question, so all rows share one content type.
 */
package com.quadabex.study.ui.pages

import com.quadabex.study.data.Question

private object QuestionContentType : (Question) -> Any {
    override fun invoke(it: Question) = 0
}
