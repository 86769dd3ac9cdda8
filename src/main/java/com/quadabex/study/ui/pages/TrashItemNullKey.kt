/*
 * A function that ignores its argument and always returns null.
 */
package com.quadabex.study.ui.pages

private object TrashItemNullKey : Function1<Any?, Any?> {
    override fun invoke(item: Any?): Any? = null

}
