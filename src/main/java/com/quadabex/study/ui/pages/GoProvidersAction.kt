/*
 * Callback that navigates the given controller to the "providers" route when invoked.
 */
package com.quadabex.study.ui.pages

import androidx.navigation.NavHostController

private class GoProvidersAction(
  private val nav: NavHostController,
) : () -> Unit {
  override fun invoke() {
    nav.navigate("providers")
  }
}
