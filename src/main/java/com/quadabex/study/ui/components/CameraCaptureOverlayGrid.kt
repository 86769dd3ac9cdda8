/*
 * Splits the draw area into a three-by-three grid with two vertical and two horizontal translucent
 * white lines, as a function object that can be passed wherever a DrawScope drawing lambda is
 * expected.
 */
package com.quadabex.study.ui.components

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp

// Rule-of-thirds grid drawn over the camera preview.
internal object CameraCaptureOverlayGrid : (DrawScope) -> Unit {
    override fun invoke(canvas: DrawScope) {
        val color = Color.White.copy(alpha = 0.42f)
        // Converts 1 dp to pixels with the canvas density, so the lines look equally thin on any
        // screen.
        val stroke = with(canvas) { 1.dp.toPx() }
        for (step in 1..2) {
            // Steps 1 and 2 give the one-third and two-thirds positions; a 900 px width puts lines
            // at 300 and 600.
            val x = canvas.size.width * step / 3f
            canvas.drawLine(
                color,
                Offset(x, 0f),
                Offset(x, canvas.size.height),
                strokeWidth = stroke,
            )
            val y = canvas.size.height * step / 3f
            canvas.drawLine(
                color,
                Offset(0f, y),
                Offset(canvas.size.width, y),
                strokeWidth = stroke,
            )
        }
    }
}
