/*
 * A function object that writes each streamed text value into the streamText state through
 * setStreamText.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

/** 流式增量 → streamText。 */
private class StreamTextSetter(
    private val streamText: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) { setStreamText(streamText, it) }
}
