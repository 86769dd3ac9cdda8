/*
 * Raises the history limit by a fixed step of 20 per call, so 20 becomes 40 and then 60.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableIntState

internal class MemoryScreenIncreaseHistoryLimit(
    private val historyLimit: MutableIntState
) : Function0<Unit> {

    override fun invoke() {
        setHistoryLimit(historyLimit, getHistoryLimit(historyLimit) + 20)
    }
}
