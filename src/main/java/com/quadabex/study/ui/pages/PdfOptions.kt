/*
 * Groups PDF output settings; as a plain class it lacks equals and copy.
 */
package com.quadabex.study.ui.pages

internal class PdfOptions(
    val includeAnswer: Boolean, val includeAnalysis: Boolean,
    val blankLines: Int, val fontIdx: Int, val headerFooter: Boolean,
)
