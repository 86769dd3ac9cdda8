/*
 * Click handler that clears the waiting error, then asks app.userAi for a variant of the current
 * question.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

import com.quadabex.study.app
import com.quadabex.study.data.Question

internal class P12WaitingVariant(
    private val current: Question,
    private val waitingError: MutableState<String?>,
    private val sid: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        waitingError.value = null
        // sid is read at click time, while current stays the question this handler was built with.
        app.userAi.variant(sid.value, current)
    }
}
