/*
 * Decorates a card after its content is drawn, painting layers in order so each one sits above the
 * last: a dark overlay that follows the rotation angle, a set of white feather strokes, a one-dp
 * brush ring and a highlight line. The angle is read through a function on every draw, so the
 * overlay tracks a changing value without building a new object.
 */
package com.quadabex.study.ui.components

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

internal class KnowledgeFlipCardGlassEdge(
    private val angle: () -> Float,
    private val dark: Boolean,
    private val feather: List<Pair<Float, Float>>,
    private val radius: Float,
    private val ring: Brush,
    private val highlight: Brush,
    private val highlightStart: Offset,
    private val highlightEnd: Offset,
) : (ContentDrawScope) -> Unit {
    override fun invoke(drawScope: ContentDrawScope) {
        drawScope.drawContent()
        // The shade is the absolute sine of the angle: 0 or 180 degrees gives 0, 90 gives 1, and
        // 45 gives about 0.707, which becomes an alpha near 0.127 in dark mode.
        val shade = kotlin.math.sin(Math.toRadians(angle().toDouble())).toFloat().let { kotlin.math.abs(it) }
        drawScope.drawRect(
            color = Color.Black.copy(alpha = shade * if (dark) 0.18f else 0.12f),
        )
        // Each pair is a stroke width and an alpha; the rectangle is inset by half the width and
        // the corner radius reduced by half, so the stroke stays inside the bounds and its corners
        // stay concentric.
        feather.forEach { (width, alpha) ->
            drawScope.drawRoundRect(
                color = Color.White.copy(alpha = alpha),
                topLeft = Offset(width / 2f, width / 2f),
                size = androidx.compose.ui.geometry.Size(
                    drawScope.size.width - width,
                    drawScope.size.height - width,
                ),
                cornerRadius = androidx.compose.ui.geometry.CornerRadius(radius - width / 2f),
                style = Stroke(width = width),
            )
        }
        val w = with(drawScope) { 1.dp.toPx() }
        drawScope.drawRoundRect(
            brush = ring,
            topLeft = Offset(w / 2f, w / 2f),
            size = androidx.compose.ui.geometry.Size(
                drawScope.size.width - w,
                drawScope.size.height - w,
            ),
            cornerRadius = androidx.compose.ui.geometry.CornerRadius(radius - w / 2f),
            style = Stroke(width = w),
        )
        // The highlight line is drawn last, so it sits above the ring.
        drawScope.drawLine(
            brush = highlight,
            start = highlightStart,
            end = highlightEnd,
            strokeWidth = with(drawScope) { 1.5.dp.toPx() },
            cap = StrokeCap.Round,
        )
    }
}
