/*
 * Maps an index to the key of items[i]; an out-of-range index throws.
 */
package com.quadabex.study.ui.pages

class ItemKeyLookup(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    operator override fun invoke(i: Int) = key(items[i])
}
