package com.quadabex.study.ui.pages

import com.quadabex.study.util.SettingsStore
import kotlin.jvm.internal.Lambda

internal class MemoryScreenSaveEnabled(
    private val settings: SettingsStore,
    private val value: Boolean
) : Lambda<Unit>(0), Function0<Unit> {

    /**
     * The key "memoryEnabled" must match wherever this setting is read.
     */
    override fun invoke() {
        settings.putBool("memoryEnabled", value)
    }
}
