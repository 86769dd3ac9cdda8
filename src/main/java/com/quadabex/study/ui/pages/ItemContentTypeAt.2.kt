package com.quadabex.study.ui.pages

/** 按下标取出列表项，再求它的内容类型。 */
internal fun itemContentTypeAt(
    contentType: (Any?) -> Any?,
    items: List<Any?>
): (Int) -> Any? = { index ->
    contentType(items[index])
}
