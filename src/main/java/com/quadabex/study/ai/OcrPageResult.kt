package com.quadabex.study.ai

/** 页切片解析后的完整结果。 */
data class OcrPageResult(
    val pageIndex: Int,
    val questions: List<OcrPageQuestion>,
)
