/*
 * Boolean callback that records in a shared id set whether a citation's question is understood.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

internal class UnderstoodToggle(private val citation: com.quadabex.study.review.StudyCitation,private val understoodIds: MutableState<Set<String>>): Function1<Boolean, Unit> {
    override fun invoke(understood: Boolean) {
                // Set plus and minus make repeated calls with the same value no-ops, and a new set
                // is assigned each time.
                understoodIds.value = if (understood) understoodIds.value + citation.question.id else understoodIds.value - citation.question.id
    }
}
