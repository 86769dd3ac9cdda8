package com.quadabex.study.ui.pages

import com.quadabex.study.analysis.AnalysisOverview
import com.quadabex.study.analysis.AnalysisReport
import com.quadabex.study.data.Subject

/** 分析页的加载结果：统计 + 科目 + 分析报告 + 已忽略集合 + AI 是否可用。 */
internal data class AnalysisLoaded(
    val overview: AnalysisOverview,
    val subjects: List<Subject>,
    val report: AnalysisReport?,
    val dismissed: Set<String>,
    val hasAi: Boolean,
)
