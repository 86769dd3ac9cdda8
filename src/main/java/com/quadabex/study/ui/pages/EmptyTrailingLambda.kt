/*
 * Stateless no-op callback; as a singleton object, one instance serves every caller.
 */
package com.quadabex.study.ui.pages

internal object EmptyTrailingLambda : () -> Unit {
    override fun invoke() {}
}
