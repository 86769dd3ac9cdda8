/*
 * Composable text button whose click runs P12ExitConfirm, which clears the exit flag and pops the
 * navigation back stack.
 */
package com.quadabex.study.ui.pages

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController

internal class P12ExitButton(
    private val nav: NavHostController,
    private val showExit: MutableState<Boolean>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Unlike the dismiss button, this handler is not remembered, so each recomposition builds
        // a new instance.
        TextButton(
            onClick = P12ExitConfirm(nav, showExit),
            content = { Text("退出") }
        )
    }
}
