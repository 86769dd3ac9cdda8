package com.quadabex.study.ui.pages

import androidx.navigation.NavHostController

internal class NavigateToEntryAction(
    private val nav: NavHostController
) : () -> Unit {
    override fun invoke() {
        // The session is cleared first, so entry does not see old captures.
        CaptureSession.clear()
        nav.navigate("entry?ids={ids}")
    }
}
