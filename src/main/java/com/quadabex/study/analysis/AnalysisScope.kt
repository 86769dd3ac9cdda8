/*
 * Describes an analysis window of all time, 7 or 30 days for one subject, with a cache key and
 * hashed owner id.
 */
package com.quadabex.study.analysis

data class AnalysisScope(val subjectId: String = "", val days: Int = 30) {
    init { require(days in setOf(0, 7, 30)) }
    val key get() = "analysis-v2:$days:$subjectId"
    val owner get() = "analysis:${digest(key)}"
    /**
     * For 7 days, this starts at local midnight six days before now, so today counts as one of the
     * seven.
     */
    fun since(now: Long) = if (days == 0) 0L else dayOffset(now, 1 - days)
    val period get() = if (days == 0) "全部时间" else "近${days}天"
}
