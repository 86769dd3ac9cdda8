/*
 * Turns a lazy-list index into the key of the signal at that index.
 */
package com.quadabex.study.ui.pages

import com.quadabex.study.analysis.AnalysisSignal

class ItemKeyB(private val key: (AnalysisSignal) -> Any, private val items: List<AnalysisSignal>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
