/*
 * Click callback that navigates the held controller to the route R.detail returns for the given
 * id.
 */
package com.quadabex.study.ui.pages

import androidx.navigation.NavHostController
import com.quadabex.study.nav.R

internal class OpenDetailLambda(
    private val nav: NavHostController,
) : (String) -> Unit {
    override fun invoke(id: String) {
        nav.navigate(R.detail(id))
    }
}
