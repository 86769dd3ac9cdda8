/*
 * Maps an index to the content type of items[i]; an out-of-range index throws.
 */
package com.quadabex.study.ui.pages

class ItemContentTypeLookup(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    operator override fun invoke(i: Int) = contentType(items[i])
}
