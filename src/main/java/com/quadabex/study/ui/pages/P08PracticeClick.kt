/*
 * Click handler that navigates to the route R.practiceScope builds, passing the question id as its
 * ref argument.
 */
package com.quadabex.study.ui.pages

import androidx.navigation.NavHostController

import com.quadabex.study.nav.R

internal class P08PracticeClick(
    private val nav: NavHostController,
    private val questionId: String,
) : () -> Unit {
    override fun invoke() {
        nav.navigate(R.practiceScope(ref = questionId))
    }
}
