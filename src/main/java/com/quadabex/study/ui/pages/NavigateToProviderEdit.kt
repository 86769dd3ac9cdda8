/*
 * Click handler that navigates to the provider edit route, keyed by the id of the captured
 * ProviderConfig.
 */
package com.quadabex.study.ui.pages

import androidx.navigation.NavHostController

import com.quadabex.study.data.ProviderConfig
import com.quadabex.study.nav.R

internal class NavigateToProviderEdit(
    private val nav: NavHostController,
    private val config: ProviderConfig,
) : () -> Unit {
    override fun invoke() {
        nav.navigate(R.providerEdit(config.id))
    }
}
