/*
 * Binds a question when built, so invoking it always opens the detail route for that question's
 * id.
 */
package com.quadabex.study.ui.pages

import androidx.navigation.NavHostController
import com.quadabex.study.data.Question
import com.quadabex.study.nav.R

private class NavToQuestionDetailThree(
    private val nav: NavHostController,
    private val q: Question,
) : () -> Unit {
    override fun invoke() {
        nav.navigate(R.detail(q.id))
    }
}
