/*
 * Suspends while the store records the given dismissed flag under the signal's id, so a caller can
 * hide or restore a signal.
 */
package com.quadabex.study.ui.pages

import com.quadabex.study.analysis.AnalysisSignal
import com.quadabex.study.analysis.MistakeAnalysisStore

internal suspend fun hideSignal(
    store: MistakeAnalysisStore,
    signal: AnalysisSignal,
    hidden: Boolean,
) {
    store.setDismissed(signal.id, hidden)
}
