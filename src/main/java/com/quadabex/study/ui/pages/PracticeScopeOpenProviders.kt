/*
 * Zero-argument callback that navigates the host controller to the providers route.
 */
package com.quadabex.study.ui.pages

import androidx.navigation.NavHostController

internal class PracticeScopeOpenProviders(
    private val nav: NavHostController
) : Function0<Unit> {
  override fun invoke() {
    nav.navigate("providers")
  }
}
