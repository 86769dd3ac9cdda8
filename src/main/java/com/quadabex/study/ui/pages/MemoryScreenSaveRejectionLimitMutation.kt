/*
 * Runs the rejection limit save through mutate with the shared scope, busy, message and revision
 * states. The limit text is read only when the save runs, not when this object is built. The same
 * message state is given both to mutate and to the save action, so both work on one slot.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.quadabex.study.util.SettingsStore
import kotlinx.coroutines.CoroutineScope

internal class MemoryScreenSaveRejectionLimitMutation(
    private val settings: SettingsStore,
    private val rejectionLimit: MutableState<String>,
    private val message: MutableState<String>,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val revision: MutableIntState
) : Function0<Unit> {

    override fun invoke() {
        mutate(
            scope,
            busy,
            message,
            revision,
            MemoryScreenSaveRejectionLimit(settings, rejectionLimit, message)
        )
    }
}
