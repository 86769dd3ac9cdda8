/*
 * Singleton whose invoke does nothing, for handler slots that need a value.
 */
package com.quadabex.study.ui.pages

/** No-op callback. */
private object NoopAction : () -> Unit {
    override fun invoke() {
    }
}
