/*
 * Binds one question to the callback as a no-argument click handler.
 */
package com.quadabex.study.ui.pages

import com.quadabex.study.data.Question

internal fun questionClickAction(
    onQuestion: (Question) -> Unit,
    question: Question
): () -> Unit = {
    onQuestion(question)
}
