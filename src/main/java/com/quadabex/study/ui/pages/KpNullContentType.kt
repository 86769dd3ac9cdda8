/*
 * Content-type function that returns null for every item, so all items share one type.
 */
package com.quadabex.study.ui.pages

internal data object KpNullContentType : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?) = null
}
