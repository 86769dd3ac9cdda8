/*
 * Content-type lookup that returns null for every index within the list.
 */
package com.quadabex.study.ui.pages

private class ItemTypeFunction(
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = items[index]?.let { null }
}
