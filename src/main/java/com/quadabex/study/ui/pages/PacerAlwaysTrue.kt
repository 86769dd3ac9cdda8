/*
 * A stateless predicate with no arguments that returns true on every call.
 */
package com.quadabex.study.ui.pages

internal object PacerAlwaysTrue : () -> Boolean { override fun invoke() = true }
