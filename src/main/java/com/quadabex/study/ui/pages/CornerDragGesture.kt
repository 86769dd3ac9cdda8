/*
 * Lets the user drag the corners of a quadrilateral stored as eight coordinates (x, y for each of
 * four corners), each a fraction 0..1 of the view size. On each touch-down it picks the nearest
 * corner within the touch radius, stores that corner in the active index and reports that dragging
 * has started. Finger moves are turned back into fractions, each axis is snapped with snapAxis,
 * and the result is sent through the quad callback only when isConvexQuad accepts it. Every move
 * edits a copy of the quad read at touch-down. The finally block resets the active index to -1 and
 * reports that dragging has ended.
 */
package com.quadabex.study.ui.pages

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope

private suspend fun PointerInputScope.cornerDragGesture(
    quadState: State<FloatArray>, touchR: Float, active: MutableIntState,
    onDragState: State<(Boolean) -> Unit>, snapTol: Float,
    onQuadState: State<(FloatArray) -> Unit>,
) {
    awaitEachGesture {
        val down = awaitFirstDown(requireUnconsumed = false)
        // Clamped to at least 1 so the divisions below never divide by zero before the layout has
        // a size.
        val w = size.width.toFloat().coerceAtLeast(1f)
        val h = size.height.toFloat().coerceAtLeast(1f)
        val q = quadState.value
        // Nearest corner within the touch radius, or -1 if none
        var best = -1
        // Squared radius, so squared distances can be compared without a square root; because the
        // test is <=, a tie goes to the later corner.
        var bestD = touchR * touchR
        for (i in 0 until 4) {
            val dx = q[i * 2] * w - down.position.x
            val dy = q[i * 2 + 1] * h - down.position.y
            val d = dx * dx + dy * dy
            if (d <= bestD) { bestD = d; best = i }
        }
        // A touch that is not near any corner is left unconsumed.
        if (best < 0) return@awaitEachGesture
        down.consume()
        active.intValue = best; onDragState.value(true)

        // Offset between the grabbed corner and the finger, kept during the drag
        val grabDx = q[best * 2] * w - down.position.x
        val grabDy = q[best * 2 + 1] * h - down.position.y
        var lastX = q[best * 2]
        var lastY = q[best * 2 + 1]
        try {
            while (true) {
                val event = awaitPointerEvent()
                val change = event.changes.firstOrNull { it.id == down.id } ?: break
                // The grab offset keeps the corner from jumping to the finger; with the corner at
                // x 105 and the touch at x 100, grabDx is 5, so the corner stays 5px right of the
                // finger.
                val nx = ((change.position.x + grabDx) / w).coerceIn(0f, 1f)
                val ny = ((change.position.y + grabDy) / h).coerceIn(0f, 1f)
                val sx = snapAxis(nx, q, best, 0, snapTol / w)
                val sy = snapAxis(ny, q, best, 1, snapTol / h)
                if (sx != lastX || sy != lastY) {
                    val next = q.copyOf()
                    next[best * 2] = sx; next[best * 2 + 1] = sy
                    // A move that would make the shape non-convex is dropped, and lastX and lastY
                    // advance only when a move is accepted.
                    if (isConvexQuad(next)) { onQuadState.value(next); lastX = sx; lastY = sy }
                }
                change.consume()
                // Lifting the finger ends the drag after its final position has been applied.
                if (!change.pressed) break
            }
        } finally { active.intValue = -1; onDragState.value(false) }
    }
}
