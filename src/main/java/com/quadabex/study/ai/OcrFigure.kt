/*
 * One OCR figure: its page, its number within its question, its box and a description.
 */
package com.quadabex.study.ai

data class OcrFigure(
    val pageIndex: Int,
    val index: Int,
    val x: Float,
    val y: Float,
    val width: Float,
    val height: Float,
    val description: String
)
