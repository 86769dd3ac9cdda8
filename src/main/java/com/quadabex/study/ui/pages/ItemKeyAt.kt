/*
 * Turns a per-item key function into an index-based one over a held list. The typed class returns
 * Long keys and the function returns any key.
 */
package com.quadabex.study.ui.pages

import com.quadabex.study.data.Question

internal data class ItemKeyAt(
    private val key: (Question) -> Long,
    private val items: List<Question>,
) : (Int) -> Long {

    override fun invoke(i: Int): Long = key(items[i])
}

/** 按下标取出列表项，再求它的 key。 */
internal fun itemKeyAt(
    key: (Any?) -> Any?,
    items: List<Any?>
): (Int) -> Any? = { index ->
    key(items[index])
}
