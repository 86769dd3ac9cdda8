/*
 * Click handler that passes the chosen thumbnail to the rectify screen through the shared session
 * index, clamped to the image range.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableIntState
import androidx.navigation.NavHostController

internal class NavigateToRectifyAction(
    private val nav: NavHostController,
    private val selectedIndex: MutableIntState
) : () -> Unit {
    override fun invoke() {
        // For example, selection 5 with three images is stored as 2.
        CaptureSession.index = selectedIndex.intValue.coerceIn(CaptureSession.images.indices)
        nav.navigate("rectify")
    }
}
