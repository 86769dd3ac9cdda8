/*
 * Negating the end offset makes an ascending sort put later-ending ranges first.
 */
package com.quadabex.study.ui.components

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle

private val StemRangeNegatedEndKey = { range: AnnotatedString.Range<SpanStyle> -> -range.end }
