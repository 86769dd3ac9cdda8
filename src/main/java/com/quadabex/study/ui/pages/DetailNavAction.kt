/*
 * Binds a controller and one question into a no-argument callback that navigates to R.detail with
 * that question's id.
 */
package com.quadabex.study.ui.pages

import androidx.navigation.NavHostController
import com.quadabex.study.data.Question
import com.quadabex.study.nav.R

class DetailNavAction(
    private val nav: NavHostController,
    private val q: Question,
) : () -> Unit {
    /**
     * The id is read when invoked, not at construction.
     */
    override fun invoke() = nav.navigate(R.detail(q.id))
}
