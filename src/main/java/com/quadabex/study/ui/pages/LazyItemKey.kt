/*
 * Turns a per-question key function into an index lookup; i must lie within items.
 */
package com.quadabex.study.ui.pages

import com.quadabex.study.data.Question

/** LazyList key：按下标取出条目，再交给 [key] 计算。 */
private class LazyItemKey(
    private val key: (Question) -> Any,
    private val items: List<Question>
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
