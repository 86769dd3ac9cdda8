/*
 * Function reference reading a styled range's start offset, for use as a key.
 */
package com.quadabex.study.ui.components

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle

private val StemRangeStartKey = AnnotatedString.Range<SpanStyle>::start
