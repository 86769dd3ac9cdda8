/*
 * A content-type function that returns null for every index, after reading items[index].
 */
package com.quadabex.study.ui.pages

import com.quadabex.study.data.ChatMessage

private class P10ChatItemNoType(
    private val items: List<ChatMessage>,
) : (Int) -> Any? { override fun invoke(index: Int): Any? { items[index]; return null } }
