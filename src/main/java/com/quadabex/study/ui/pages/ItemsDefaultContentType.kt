package com.quadabex.study.ui.pages

/** 列表项默认不区分内容类型。 */
internal val itemsDefaultContentType: (Any?) -> Void? = { null }
