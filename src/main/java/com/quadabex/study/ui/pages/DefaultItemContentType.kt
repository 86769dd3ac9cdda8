package com.quadabex.study.ui.pages

/**
 * Content-type function that returns null for every item, giving all items the same type.
 */
object DefaultItemContentType : (Any?) -> Any? { override fun invoke(it: Any?) = null }
