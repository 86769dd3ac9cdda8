/*
 * Suspending callback that writes the captured next value under the "autoExpandAnswer" boolean
 * key, so each instance always stores that one fixed value.
 */
package com.quadabex.study.ui.pages

import com.quadabex.study.util.SettingsStore
import kotlinx.coroutines.CoroutineScope

class PutAutoExpandAnswer(private val settings: SettingsStore, private val next: Boolean) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) { settings.putBool("autoExpandAnswer", next) }
}
