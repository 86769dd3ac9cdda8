/*
 * Holds one question draft: its number, stem, options as JSON, figures with a parallel diagrams
 * JSON, and the indexes of its source pages.
 */
package com.quadabex.study.ai

data class OcrQuestionDraft(
    val id: String,
    val number: String,
    val stem: String,
    val optionsJson: String,
    val figures: List<OcrFigure>,
    val sourcePageIndexes: List<Int>,
    val confidence: String,
    val subjectGuess: String,
    val kpGuess: List<String>,
    /**
     * draft 级别的 diagrams JSON，与 [figures] 平行；默认 `"[]"`。
     */
    val diagramsJson: String = "[]",
)
