/*
 * Writes the given flag under the memoryWander key in settings and changes no UI state.
 */
package com.quadabex.study.ui.pages

import com.quadabex.study.util.SettingsStore

internal class SetWanderAction(
    private val settings: SettingsStore,
    private val value: Boolean
) : () -> Unit {
    override fun invoke() {
        settings.putBool("memoryWander", value)
    }
}
