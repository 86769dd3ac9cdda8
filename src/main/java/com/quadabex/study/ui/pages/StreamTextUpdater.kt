/*
 * Adapts a string callback so each received text replaces the shared streamText value wholesale.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

internal class StreamTextUpdater(private val streamText: MutableState<String>) : (String) -> Unit {
    override fun invoke(text: String) {
        streamText.value = text
    }
}
