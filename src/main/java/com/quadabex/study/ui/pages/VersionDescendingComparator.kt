/*
 * Orders AnswerRows newest first by comparing b to a, so version 5 sorts before 2.
 */
package com.quadabex.study.ui.pages

import com.quadabex.study.data.AnswerRow

class VersionDescendingComparator : Comparator<AnswerRow> {
    override fun compare(a: AnswerRow, b: AnswerRow): Int = b.version.compareTo(a.version)
}
