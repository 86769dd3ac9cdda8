package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Lambda

/**
 * Empties the detail text when the detail view is closed.
 */
internal class MemoryScreenClearDetail(
    private val detail: MutableState<String>
) : Lambda<Unit>(0), Function0<Unit> {

    override fun invoke() {
        setDetail(detail, "")
    }
}
