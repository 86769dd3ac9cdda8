/*
 * Takes the question at call time and navigates to its detail route, so one instance serves any
 * question.
 */
package com.quadabex.study.ui.pages

import androidx.navigation.NavHostController
import com.quadabex.study.data.Question
import com.quadabex.study.nav.R

private class NavToQuestionDetailCallback(
    private val nav: NavHostController,
) : (Question) -> Unit {
    override fun invoke(q: Question) {
        nav.navigate(R.detail(q.id))
    }
}
