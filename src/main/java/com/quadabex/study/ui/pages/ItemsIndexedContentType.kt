/*
 * Content-type lambda for indexed lazy items: reads items[index], then always returns null.
 */
package com.quadabex.study.ui.pages

class ItemsIndexedContentType(
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
