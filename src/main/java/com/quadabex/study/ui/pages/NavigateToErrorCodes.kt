package com.quadabex.study.ui.pages

import androidx.navigation.NavHostController

import com.quadabex.study.nav.R

/**
 * Navigates to the route that R.errorCodes builds from msg (the error code), which is fixed when
 * this object is created.
 */
internal class NavigateToErrorCodes(
    private val nav: NavHostController,
    private val msg: String,
) : () -> Unit {
    override fun invoke() { nav.navigate(R.errorCodes(msg)) }
}
