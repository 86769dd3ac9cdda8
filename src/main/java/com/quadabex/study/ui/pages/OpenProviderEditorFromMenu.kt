/*
 * Menu callback that navigates with R.providerEdit(""), the same destination
 * OpenProviderEditorFromList uses from the list.
 */
package com.quadabex.study.ui.pages

import androidx.navigation.NavHostController
import com.quadabex.study.nav.R

class OpenProviderEditorFromMenu(
    private val nav: NavHostController,
) : () -> Unit {
    override fun invoke() {
        nav.navigate(R.providerEdit(""))
    }
}
