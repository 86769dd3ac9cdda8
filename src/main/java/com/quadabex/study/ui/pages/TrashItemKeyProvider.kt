/*
 * Turns a per-question key function into an index-based one; an out-of-range index throws.
 */
package com.quadabex.study.ui.pages

import com.quadabex.study.data.Question

private class TrashItemKeyProvider(
    private val key: Function1<Question, Any?>,
    private val items: List<Question>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])

}
