package com.quadabex.study.ai

/** 页切片解析得到的单题。 */
data class OcrPageQuestion(
    val number: String,
    val stem: String,
    val optionsJson: String,
    val figures: List<OcrFigure>,
    val boundaryBefore: OcrBoundary,
    val boundaryAfter: OcrBoundary,
    val confidence: String,
    val subjectGuess: String,
    val kpGuess: List<String>,
    // 题级内嵌图表（JSON 数组）。
    val diagramsJson: String = "[]",
)
