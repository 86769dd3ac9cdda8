/*
 * Works as a no-argument callback that navigates to the route from R.practiceScope(), which is
 * fetched again on every call.
 */
package com.quadabex.study.ui.pages

import androidx.navigation.NavHostController
import com.quadabex.study.nav.R

internal class PracticeResultPracticeScopeNavigation constructor(
    private val nav: NavHostController,
) : Function0<Unit> {
    override fun invoke() {
        nav.navigate(R.practiceScope())
        return
    }
}
