/*
 * Completes a parallelism save. The store write runs on IO, then UI state is updated from the
 * result.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.quadabex.study.util.SettingsStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun runSaveParallelism(
    next: Int,
    settings: SettingsStore,
    saving: MutableState<Boolean>,
    aiParallelism: MutableIntState,
    chooseParallelism: MutableState<Boolean>,
    saveError: MutableState<Boolean>,
) {
    val saved = withContext(Dispatchers.IO) { saveAiParallelism(settings, next) }
    // saving is reset whether or not the write succeeded.
    saving.value = false
    // On success the new value is applied and the dialog closes; on failure both stay as they
    // were.
    if (saved) {
        aiParallelism.intValue = next
        chooseParallelism.value = false
    } else {
        saveError.value = true
    }
}
