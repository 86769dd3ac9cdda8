/*
 * Copies page numbers collected from a flow into the Compose index state and CaptureSession.index.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.flow.FlowCollector

internal class PageIndexCollector(
    private val index: MutableIntState,
    private val pages: MutableIntState,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // Repeated values and values outside 0 until pages are dropped. With pages at 3, emitting
        // 3 or -1 changes nothing.
        if (value != index.intValue && value in 0 until pages.intValue) {
            index.intValue = value
            CaptureSession.index = value
        }
    }
}
