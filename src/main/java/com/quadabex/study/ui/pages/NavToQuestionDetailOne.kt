/*
 * Holds one question fixed at construction, and each invoke navigates to that question's detail
 * route by its id.
 */
package com.quadabex.study.ui.pages

import androidx.navigation.NavHostController
import com.quadabex.study.data.Question
import com.quadabex.study.nav.R

private class NavToQuestionDetailOne(
    private val nav: NavHostController,
    private val q: Question,
) : () -> Unit {
    override fun invoke() {
        nav.navigate(R.detail(q.id))
    }
}
