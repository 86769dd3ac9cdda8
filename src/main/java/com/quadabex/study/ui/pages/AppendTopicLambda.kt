/*
 * Appends a fixed opening phrase to the composer input, but only while companion AI is on.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

internal class AppendTopicLambda(
    private val hasCompanionAi: MutableState<Boolean>,
    private val input: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        if (hasCompanionAi.value) {
            // take(500) caps the result, so with 495 characters already typed only the phrase's
            // first 5 characters survive.
            input.value = (input.value + "最近我在想：").take(500)
        }
    }
}
