/*
 * Click handler that navigates to the R.answer route for one question id; as a () -> Unit it can
 * be passed straight to onClick.
 */
package com.quadabex.study.ui.pages

import androidx.navigation.NavHostController

import com.quadabex.study.nav.R

internal class P08AnswerGenerateClick(
    private val nav: NavHostController,
    private val questionId: String,
) : () -> Unit {
    override fun invoke() {
        nav.navigate(R.answer(questionId))
    }
}
