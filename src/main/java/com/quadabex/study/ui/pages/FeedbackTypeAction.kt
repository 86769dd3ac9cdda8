/*
 * Click callback that forwards the shared type state and its stored value t to
 * P28FeedbackScreenSetType.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

internal class FeedbackTypeAction(private val t: String, private val type: MutableState<String>) : () -> Unit {
    override fun invoke() = P28FeedbackScreenSetType(type, t)
}
