package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState
import com.quadabex.study.memory.MemoryHistory
import kotlin.jvm.internal.Lambda

/**
 * Resets history to null, so no history entry is selected afterwards.
 */
internal class MemoryScreenClearHistory(
    private val history: MutableState<MemoryHistory?>
) : Lambda<Unit>(0), Function0<Unit> {

    override fun invoke() {
        setHistory(history, null)
    }
}
