package com.quadabex.study.ui.pages

/**
 * A shared no-op callback, used where a bubble should ignore long presses.
 */
private object P10ChatEmptyAction : () -> Unit {
    override fun invoke() { }
}
