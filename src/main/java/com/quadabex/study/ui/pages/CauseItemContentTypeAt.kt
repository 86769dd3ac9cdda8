/*
 * Adapts a per-item content-type function into a lookup by list index.
 */
package com.quadabex.study.ui.pages

internal class CauseItemContentTypeAt(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(i: Int) = contentType(items[i])
}
