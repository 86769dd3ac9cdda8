/*
 * Suspending wrapper that runs the given action directly in the caller's coroutine, with no
 * dispatching of its own.
 */
package com.quadabex.study.ui.pages

internal suspend fun runMutation(block: () -> Unit) {
    block()
}
