/*
 * Turns a two-argument key function into an index-only one by looking up items[index] and passing
 * both on.
 */
package com.quadabex.study.ui.pages

class ItemsIndexedKey(
    private val key: Function2<Int, Any?, Any>,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
