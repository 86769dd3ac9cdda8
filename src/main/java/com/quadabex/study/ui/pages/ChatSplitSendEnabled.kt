/*
 * Acts as a predicate that is true only when progressive streaming is on and the chatSplitSend
 * setting is enabled. That setting counts as enabled when it was never set.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState
import com.quadabex.study.app

internal class ChatSplitSendEnabled(private val progressiveStream: MutableState<Boolean>) : () -> Boolean {
    override fun invoke(): Boolean {
        if (progressiveStream.value) {
            if (app.settings.getBool("chatSplitSend", true)) return true
        }
        return false
    }
}
