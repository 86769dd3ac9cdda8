/*
 * A no-argument function that calls onPick with the stored value.
 */
package com.quadabex.study.ui.pages

private class SettingsChoicePickAlt(
    private val onPick: (String) -> Unit,
    private val value: String,
) : () -> Unit {
    override fun invoke() = onPick(value)
}
