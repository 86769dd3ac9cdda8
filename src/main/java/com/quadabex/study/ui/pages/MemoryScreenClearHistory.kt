/*
 * Clears the shown history by writing null into the history state, usable wherever a no-argument
 * callback is expected.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState
import com.quadabex.study.memory.MemoryHistory

internal class MemoryScreenClearHistory(
    private val history: MutableState<MemoryHistory?>
) : Function0<Unit> {

    override fun invoke() {
        setHistory(history, null)
    }
}
