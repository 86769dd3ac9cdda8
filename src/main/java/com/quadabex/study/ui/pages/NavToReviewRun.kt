/*
 * Navigates to the review-run route for the id of the session row captured at construction.
 */
package com.quadabex.study.ui.pages

import androidx.navigation.NavHostController
import com.quadabex.study.data.ReviewSessionRow
import com.quadabex.study.nav.R

internal class NavToReviewRun(
    private val nav: NavHostController,
    private val u: ReviewSessionRow,
) : () -> Unit {
    override fun invoke() {
        nav.navigate(R.reviewRun(u.id))
    }
}
