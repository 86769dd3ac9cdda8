/*
 * Wraps a callback and a value as a no-argument function that calls the callback with that value.
 */
package com.quadabex.study.ui.pages

private class SettingsChoicePick(
    private val onPick: (String) -> Unit,
    private val value: String,
) : () -> Unit {
    override fun invoke() = onPick(value)
}
