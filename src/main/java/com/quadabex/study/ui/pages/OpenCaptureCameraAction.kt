package com.quadabex.study.ui.pages

import androidx.navigation.NavHostController
import com.quadabex.study.nav.R

private class OpenCaptureCameraAction(private val nav: NavHostController) : () -> Unit {
    override fun invoke() {
        // Same capture route as OpenCaptureAlbumAction, but with false.
        nav.navigate(R.capture(false))
    }
}
