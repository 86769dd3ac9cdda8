/*
 * Holds a query and its citations with a deferred that is completed later with a set of strings.
 */
package com.quadabex.study.ai

import com.quadabex.study.review.StudyCitation
import kotlinx.coroutines.CompletableDeferred

data class TaskStudyConsent(
    val query: String,
    val citations: List<StudyCitation>,
    val decision: CompletableDeferred<Set<String>> = CompletableDeferred(),
)
