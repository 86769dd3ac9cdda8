/*
 * Wraps a navigation controller as a no-argument callback that navigates to R.capture(false)
 * whenever invoked.
 */
package com.quadabex.study.ui.pages

import androidx.navigation.NavHostController
import com.quadabex.study.nav.R

class CaptureNavAction(
    private val nav: NavHostController,
) : () -> Unit {
    override fun invoke() = nav.navigate(R.capture(false))
}
