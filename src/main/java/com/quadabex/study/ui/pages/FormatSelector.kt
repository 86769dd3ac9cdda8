/*
 * Records the chosen format index, and when index 1 is picked, posts a notice that PDF is still
 * exported.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class FormatSelector(
    private val formatIdx: MutableIntState,
    private val notice: MutableState<String?>,
) : (Int) -> Unit {
    override fun invoke(value: Int) {
        formatIdx.intValue = value
        if (value == 1) notice.value = "长图导出将在后续版本提供，本次仍导出 PDF"
    }
}
