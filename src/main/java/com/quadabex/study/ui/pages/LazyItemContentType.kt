/*
 * Adapts a per-question content-type function into the index-based form lazy lists accept.
 */
package com.quadabex.study.ui.pages

import com.quadabex.study.data.Question

private class LazyItemContentType(
    private val contentType: (Question) -> Any,
    private val items: List<Question>
) : (Int) -> Any {
    override fun invoke(i: Int): Any = contentType(items[i])
}
