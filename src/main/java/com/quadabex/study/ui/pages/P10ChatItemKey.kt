/*
 * Keys each chat message by its id and ignores the list index.
 */
package com.quadabex.study.ui.pages

import com.quadabex.study.data.ChatMessage

private object P10ChatItemKey : (Int, ChatMessage) -> Any? {
    override fun invoke(index: Int, m: ChatMessage): Any? = m.id
}
