/*
 * Completes the tool study's pending decision with the currently ticked citation ids, even when
 * none are ticked.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

internal class P30ToolStudyConfirmAction(
    private val toolStudy: PendingToolStudy,
    private val selectedToolCitationsState: MutableState<Set<String>>
) : () -> Unit {
    override fun invoke() {
        toolStudy.decision.complete(selectedToolCitationsState.value)
    }
}
