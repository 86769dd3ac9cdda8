/*
 * Maps a lazy-list index to the content type of that signal, which may be null.
 */
package com.quadabex.study.ui.pages

import com.quadabex.study.analysis.AnalysisSignal

class ItemTypeA(private val contentType: (AnalysisSignal) -> Any?, private val items: List<AnalysisSignal>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
