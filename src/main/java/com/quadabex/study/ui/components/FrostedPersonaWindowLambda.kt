/*
 * Draws a centered dialog-style window over a full-screen stack: the backdrop image when there is
 * one, then a dark scrim that dismisses on tap, then a bounded Surface holding the caller's column
 * content. The backdrop is read through State, so the stack and the window's colour recompose when
 * the image arrives. Until then the Surface is opaque. On each layout pass the window's bounds in
 * window coordinates are written into remembered state through the companion helpers.
 */
package com.quadabex.study.ui.components

import android.view.View
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.dp
import com.quadabex.study.ui.theme.Dimens

/**
 * Because invoke is an operator, an instance is called like a composable function, as window().
 */
internal class FrostedPersonaWindowLambda(
    private val onDismiss: () -> Unit,
    private val backdrop: State<ImageBitmap?>,
    private val sourceView: View,
    private val content: @Composable ColumnScope.() -> Unit
) {
    @Composable
    operator fun invoke() {
        // Box children stack in order, so the scrim covers the backdrop and the window sits above
        // both.
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            val current = backdrop.value
            if (current != null) {
                Image(
                    bitmap = current,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.FillBounds
                )
            }
            // Scrim; a tap outside the window dismisses it.
            Box(
                Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.26f))
                    .clickable(onClick = onDismiss)
            )
            // The system bar and keyboard insets plus the padding keep the window clear of them.
            // When the keyboard opens, the bottom inset grows and pushes the centered window
            // upward.
            val modifier1 = Modifier.fillMaxSize().systemBarsPadding().imePadding().padding(Dimens.S4)
            Box(modifier = modifier1, contentAlignment = Alignment.Center) {
                val shape = RoundedCornerShape(8.dp)
                // Bounds of the window, tracked in window coordinates.
                val windowRect = remember { mutableStateOf(Rect.Zero) }
                // The window fills narrow widths but stops at 520dp. A 400dp-wide area gives a
                // 400dp window and an 800dp area gives 520dp. Height follows the content up to
                // 640dp.
                val modifier4 = Modifier
                    .widthIn(max = 520.dp)
                    .fillMaxWidth()
                    .heightIn(max = 640.dp)
                    .onGloballyPositioned { writeRect(windowRect, it.boundsInWindow()) }
                // A transparent surface lets the blurred backdrop show through the window. Without
                // a backdrop, the theme surface colour keeps the content readable over the scrim.
                Surface(
                    modifier = modifier4,
                    shape = shape,
                    color = if (backdrop.value == null) MaterialTheme.colorScheme.surface else Color.Transparent,
                    contentColor = MaterialTheme.colorScheme.onSurface,
                    tonalElevation = 0.dp,
                    shadowElevation = Dimens.ElevationFab
                ) {
                    Column {
                        content()
                    }
                }
            }
        }
    }

    companion object {
        @JvmStatic
        fun readRect(state: MutableState<Rect>): Rect {
            val value = state.value
            return value
        }

        @JvmStatic
        fun writeRect(state: MutableState<Rect>, rect: Rect) {
            state.value = rect

        }
    }
}
