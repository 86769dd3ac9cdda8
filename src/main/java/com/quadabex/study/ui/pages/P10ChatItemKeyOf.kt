/*
 * Turns an (index, message) key function into an index-only one by reading items[index].
 */
package com.quadabex.study.ui.pages

import com.quadabex.study.data.ChatMessage

private class P10ChatItemKeyOf(
    private val key: (Int, ChatMessage) -> Any?,
    private val items: List<ChatMessage>,
) : (Int) -> Any? { override fun invoke(index: Int): Any? = key(index, items[index]) }
