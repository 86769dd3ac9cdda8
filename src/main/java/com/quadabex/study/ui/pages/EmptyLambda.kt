/*
 * Shared no-op callback for slots that need a handler, such as ChatBubble's long press.
 */
package com.quadabex.study.ui.pages

internal object EmptyLambda : () -> Unit {
    override fun invoke() {}
}
