/*
 * Click handler that opens a template in the same provider edit route that saved configs use,
 * passing the template's id as the route argument.
 */
package com.quadabex.study.ui.pages

import androidx.navigation.NavHostController

import com.quadabex.study.ai.ProviderTemplate
import com.quadabex.study.nav.R

internal class NavigateToProviderTemplateEdit(
    private val nav: NavHostController,
    private val template: ProviderTemplate,
) : () -> Unit {
    override fun invoke() {
        nav.navigate(R.providerEdit(template.id))
    }
}
