/*
 * A shared no-op callback for bubbles that need no long-press action.
 */
package com.quadabex.study.ui.pages

internal object P10ChatEmptyAction : () -> Unit {
    override fun invoke() { }
}
