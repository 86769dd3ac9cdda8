/*
 * Holds a query, its citations, and a deferred that is later completed with the chosen set of
 * strings.
 */
package com.quadabex.study.ui.pages

import com.quadabex.study.review.StudyCitation
import kotlinx.coroutines.CompletableDeferred

internal data class PendingToolStudy(
    val query: String,
    val citations: List<StudyCitation>,
    val decision: CompletableDeferred<Set<String>>,
)
