/*
 * Renders an add card inside a lazy list item whose click navigates to the provider edit route.
 */
package com.quadabex.study.ui.pages

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController

@Composable
private fun LazyItemScope.AddProviderItem(nav: NavHostController) {
    AddConfigCard { nav.navigate(com.quadabex.study.nav.R.providerEdit("")) }
}
