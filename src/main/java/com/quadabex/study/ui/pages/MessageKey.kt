/*
 * Key function for message rows: it ignores the index and returns message.id, so each key follows
 * its message rather than its position.
 */
package com.quadabex.study.ui.pages

import com.quadabex.study.data.ChatMessage

private object MessageKey : Function2<Int, ChatMessage, Any> {
    override fun invoke(
        index: Int,
        message: ChatMessage
    ): Any {
        return message.id
    }
}
