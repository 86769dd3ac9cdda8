/*
 * Closed set of block kinds a stem is split into, so a when over StemItem needs no else branch.
 */
package com.quadabex.study.ui.components

import androidx.compose.ui.text.AnnotatedString

internal sealed interface StemItem {
    data class BlockMath(val text: AnnotatedString) : StemItem

    data class CodeBlock(val code: String) : StemItem

    /**
     * Holds only a figure's position, not any image data.
     */
    data class Figure(val index: Int) : StemItem

    /** Math rendered from [html], with [fallback] as plain text. */
    data class RichMath(val html: String, val fallback: String) : StemItem

    data class TextBlock(val text: AnnotatedString) : StemItem
}
