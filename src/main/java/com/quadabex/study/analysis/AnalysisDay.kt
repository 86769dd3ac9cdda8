/*
 * Pairs a time value with counts of correct and wrong answers.
 */
package com.quadabex.study.analysis

data class AnalysisDay(val at: Long, val correct: Int, val wrong: Int)
