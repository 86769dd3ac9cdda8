/*
 * Tallies right and wrong answers, deriving a total and a rounded percent.
 */
package com.quadabex.study.analysis

import kotlin.math.roundToInt

data class AnalysisAccuracy(val correct: Int, val wrong: Int) {
    val sample get() = correct + wrong
    /**
     * Null when there are no answers; 2 correct of 3 gives 66.7, rounded to 67.
     */
    val percent get() = if (sample == 0) null else (correct * 100.0 / sample).roundToInt()
}
