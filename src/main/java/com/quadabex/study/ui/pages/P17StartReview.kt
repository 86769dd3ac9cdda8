/*
 * Passes all of the signal's question ids to the store to start a review, and returns the string
 * the store produces.
 */
package com.quadabex.study.ui.pages

import com.quadabex.study.analysis.AnalysisSignal
import com.quadabex.study.analysis.MistakeAnalysisStore

internal suspend fun startReview(
    store: MistakeAnalysisStore,
    signal: AnalysisSignal,
): String {
    return store.startOriginalReview(signal.questionIds)
}
