/*
 * Copies each switch change into the shared flag for including analysis text.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

internal class IncludeAnalysisToggle(
    private val includeAnalysis: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) { includeAnalysis.value = value }
}
