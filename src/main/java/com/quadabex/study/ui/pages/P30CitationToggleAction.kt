/*
 * Adds or removes one citation's question id in the shared selected-citations set as its checkbox
 * changes.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState
import com.quadabex.study.review.StudyCitation

internal class P30CitationToggleAction(
    private val citation: StudyCitation,
    private val selectedCitationsState: MutableState<Set<String>>
) : (Boolean) -> Unit {
    override fun invoke(on: Boolean) {
        // Set plus and minus return new sets, so a repeated add leaves one entry and removing an
        // absent id changes nothing.
        selectedCitationsState.value =
            if (on) selectedCitationsState.value + citation.question.id
            else selectedCitationsState.value - citation.question.id
    }
}
