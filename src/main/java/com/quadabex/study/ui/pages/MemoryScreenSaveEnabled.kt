/*
 * Persists the enabled flag under the memoryEnabled key in the settings store when invoked.
 */
package com.quadabex.study.ui.pages

import com.quadabex.study.util.SettingsStore

internal class MemoryScreenSaveEnabled(
    private val settings: SettingsStore,
    private val value: Boolean
) : Function0<Unit> {

    override fun invoke() {
        settings.putBool("memoryEnabled", value)
    }
}
