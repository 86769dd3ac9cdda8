/*
 * Draws a white X across the whole draw area, corner to corner, as a reusable DrawScope function
 * object. Both lines share a 1.4 dp stroke converted to pixels with the canvas density.
 */
package com.quadabex.study.ui.components

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp

internal object ShotCardCross : (DrawScope) -> Unit {
    override fun invoke(canvas: DrawScope) {
        val stroke = with(canvas) { 1.4.dp.toPx() }
        canvas.drawLine(
            Color.White,
            Offset.Zero,
            Offset(canvas.size.width, canvas.size.height),
            stroke,
            StrokeCap.Round,
        )
        // The second diagonal runs top-right to bottom-left, crossing the first at the centre;
        // round caps soften all four ends.
        canvas.drawLine(
            Color.White,
            Offset(canvas.size.width, 0f),
            Offset(0f, canvas.size.height),
            stroke,
            StrokeCap.Round,
        )
    }
}
