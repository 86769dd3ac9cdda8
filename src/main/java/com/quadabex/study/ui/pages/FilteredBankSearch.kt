/*
 * Runs one search of the local question bank that is limited to the given knowledge-point name and
 * returns the matching questions.
 */
package com.quadabex.study.ui.pages

import com.quadabex.study.ai.GenQuestion
import com.quadabex.study.ai.LocalBankQuestionSource
import com.quadabex.study.ai.PracticeScope

/**
 * Each call builds a new scope from the fixed subject 数学 and id s_math, listOf(kpName), an empty
 * list and 5.
 */
internal class FilteredBankSearch(private val source: LocalBankQuestionSource, private val kpName: String) { suspend operator fun invoke(): List<GenQuestion> { return source.search(PracticeScope("数学", "s_math", listOf(kpName), emptyList(), 5)) } }
