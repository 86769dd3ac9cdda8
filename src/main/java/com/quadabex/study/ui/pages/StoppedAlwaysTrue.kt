/*
 * A predicate with no state that answers true every time it is invoked.
 */
package com.quadabex.study.ui.pages

internal object StoppedAlwaysTrue : () -> Boolean { override fun invoke() = true }
