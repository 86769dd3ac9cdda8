/*
 * Captures both the controller and a question, and invoking it navigates to R.detail with the
 * captured question's id.
 */
package com.quadabex.study.ui.pages

import androidx.navigation.NavHostController
import com.quadabex.study.data.Question
import com.quadabex.study.nav.R

private class NavToQuestionDetailTwo(
    private val nav: NavHostController,
    private val q: Question,
) : () -> Unit {
    override fun invoke() {
        nav.navigate(R.detail(q.id))
    }
}
