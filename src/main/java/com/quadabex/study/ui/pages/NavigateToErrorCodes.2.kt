package com.quadabex.study.ui.pages

import androidx.navigation.NavHostController

import com.quadabex.study.nav.R

/**
 * Navigates to the error-codes route for the code captured at construction.
 */
internal class NavigateToErrorCodes(
    private val nav: NavHostController,
    private val code: String,
) : () -> Unit {
    override fun invoke() {
        nav.navigate(R.errorCodes(code))
    }
}
