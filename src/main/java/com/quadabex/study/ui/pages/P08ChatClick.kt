/*
 * Click handler that passes the route from R.chat for its question id to the navigation
 * controller.
 */
package com.quadabex.study.ui.pages

import androidx.navigation.NavHostController

import com.quadabex.study.nav.R

internal class P08ChatClick(
    private val nav: NavHostController,
    private val questionId: String,
) : () -> Unit {
    override fun invoke() {
        nav.navigate(R.chat(questionId))
    }
}
