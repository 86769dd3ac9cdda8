package com.quadabex.study.ui.pages

// Default content type: every item has none.
object ItemNullTypeB : (Any?) -> Any? {
    /**
     * The argument is ignored, so every item shares a single null content type.
     */
    override fun invoke(it: Any?): Any? = null
}
