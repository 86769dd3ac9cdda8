/*
 * A key-selector callback that returns null for every item.
 */
package com.quadabex.study.ui.pages

internal data object ItemKeyNull : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
