/*
 * Holds one ranked analysis finding, with its questions, counts, mastery, priority, reason and
 * optional knowledge point.
 */
package com.quadabex.study.analysis

data class AnalysisSignal(val id: String, val title: String, val subject: String, val kind: AnalysisKind, val questionIds: List<String>, val repeated: Int, val failures: Int, val mastery: Int, val priority: Int, val reason: String, val knowledgeId: String? = null)
