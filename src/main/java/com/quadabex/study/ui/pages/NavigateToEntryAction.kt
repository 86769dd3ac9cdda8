/*
 * Click handler that empties the shared capture session, then navigates to the entry route.
 */
package com.quadabex.study.ui.pages

import androidx.navigation.NavHostController
import com.quadabex.study.nav.R

internal class NavigateToEntryAction(
    private val nav: NavHostController
) : () -> Unit {
    override fun invoke() {
        CaptureSession.clear()
        nav.navigate(R.entry())
    }
}
