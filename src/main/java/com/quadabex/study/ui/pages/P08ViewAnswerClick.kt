/*
 * Click handler that navigates to the same R.answer route as P08AnswerGenerateClick for the given
 * question id.
 */
package com.quadabex.study.ui.pages

import androidx.navigation.NavHostController

import com.quadabex.study.nav.R

internal class P08ViewAnswerClick(
    private val nav: NavHostController,
    private val questionId: String,
) : () -> Unit {
    override fun invoke() {
        nav.navigate(R.answer(questionId))
    }
}
