/*
 * Adapts a per-item content-type function into an index-based one by looking the item up in a held
 * list, so an index outside that list throws.
 */
package com.quadabex.study.ui.pages

import com.quadabex.study.data.Question

internal data class ItemContentTypeAt(
    private val contentType: (Question) -> Any?,
    private val items: List<Question>,
) : (Int) -> Any? {

    override fun invoke(i: Int): Any? = contentType(items[i])
}

/** 按下标取出列表项，再求它的内容类型。 */
internal fun itemContentTypeAt(
    contentType: (Any?) -> Any?,
    items: List<Any?>
): (Int) -> Any? = { index ->
    contentType(items[index])
}
