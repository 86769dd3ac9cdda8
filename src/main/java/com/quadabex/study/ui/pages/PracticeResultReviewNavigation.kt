/*
 * Works as a no-argument callback that sends the held controller to the "review" route.
 */
package com.quadabex.study.ui.pages

import androidx.navigation.NavHostController

internal class PracticeResultReviewNavigation constructor(
    private val nav: NavHostController,
) : Function0<Unit> {
    override fun invoke() {
        nav.navigate("review")
        return
    }
}
