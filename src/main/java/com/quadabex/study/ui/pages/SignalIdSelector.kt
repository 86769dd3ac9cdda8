/*
 * A stateless singleton that maps a signal to its id, with the return type widened to Any.
 */
package com.quadabex.study.ui.pages

import com.quadabex.study.analysis.AnalysisSignal

internal object SignalIdSelector : (AnalysisSignal) -> Any {
    override operator fun invoke(item: AnalysisSignal): Any {
        return item.id
    }
}
