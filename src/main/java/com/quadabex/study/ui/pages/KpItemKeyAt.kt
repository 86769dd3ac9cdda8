/*
 * Turns a per-item key function into a key lookup by list index.
 */
package com.quadabex.study.ui.pages

internal class KpItemKeyAt(
    private val key: Function1<Any?, Any>,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    override fun invoke(i: Int) = key(items[i])
}
