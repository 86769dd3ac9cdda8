package com.quadabex.study.ui.pages

/** 按下标取出列表项，再求它的 key。 */
internal fun itemKeyAt(
    key: (Any?) -> Any?,
    items: List<Any?>
): (Int) -> Any? = { index ->
    key(items[index])
}
