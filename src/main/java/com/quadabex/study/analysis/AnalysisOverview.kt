/*
 * Bundles a scoped analysis result: questions, signals and recommendations, counts of repeated,
 * unverified, unlabelled and unclassified items, current and previous accuracy, per-day figures, a
 * fingerprint and a question sample.
 */
package com.quadabex.study.analysis

import com.quadabex.study.data.Question

data class AnalysisOverview(
    val scope: AnalysisScope,
    val questions: List<Question>,
    val signals: List<AnalysisSignal>,
    val recommendations: List<AnalysisSignal>,
    val repeated: Int,
    val unverified: Int,
    val unlabelled: Int,
    val unclassified: Int,
    val current: AnalysisAccuracy,
    val previous: AnalysisAccuracy,
    val days: List<AnalysisDay>,
    val fingerprint: String,
    val sample: List<Question>
) {
    /**
     * Percentage-point change, given only when both samples hold at least three answers. For
     * example, 80 now against 70 before gives 10. The non-null assertions hold because a non-zero
     * sample always yields a percent.
     */
    val change get() = if (current.sample >= 3 && previous.sample >= 3) {
        current.percent!! - previous.percent!!
    } else null
}
