package com.quadabex.study.ui.pages

import androidx.navigation.NavHostController
import com.quadabex.study.nav.R

private class OpenCaptureAlbumAction(private val nav: NavHostController) : () -> Unit {
    override fun invoke() {
        // Same capture route as OpenCaptureCameraAction, but with true.
        nav.navigate(R.capture(true))
    }
}
