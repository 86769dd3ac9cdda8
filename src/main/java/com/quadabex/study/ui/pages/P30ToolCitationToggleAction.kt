/*
 * Adds or removes one citation's question id in the tool-study selection as its checkbox is ticked
 * or cleared. The confirm action later passes this set on.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState
import com.quadabex.study.review.StudyCitation

internal class P30ToolCitationToggleAction(
    private val citation: StudyCitation,
    private val selectedToolCitationsState: MutableState<Set<String>>
) : (Boolean) -> Unit {
    override fun invoke(on: Boolean) {
        selectedToolCitationsState.value =
            if (on) selectedToolCitationsState.value + citation.question.id
            else selectedToolCitationsState.value - citation.question.id
    }
}
