/*
 * Composable text button that keeps the user on the screen: clicking it only clears the exit flag
 * through P12DismissExit.
 */
package com.quadabex.study.ui.pages

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class P12DismissExitButton(
    private val showExit: MutableState<Boolean>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The handler is remembered, so one instance is kept across recompositions while this call
        // stays in the composition.
        TextButton(
            onClick = remember { P12DismissExit(showExit) },
            content = { Text("继续复习") }
        )
    }
}
