/*
 * Writes the parallelism setting and turns any thrown error into false.
 */
package com.quadabex.study.ui.pages

import com.quadabex.study.util.SettingsStore

internal fun saveAiParallelism(store: SettingsStore, next: Int): Boolean =
    runCatching { store.setAiParallelism(next) }.isSuccess
