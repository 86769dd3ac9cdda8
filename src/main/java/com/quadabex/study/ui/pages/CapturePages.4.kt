package com.quadabex.study.ui.pages

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.quadabex.study.ui.theme.Shapes

/** 手动选角编辑器：拖动 4 个角点（命中最近角点、磁吸角点对齐、放大镜）。 */
@Composable
private fun CornerEditor(
    bmp: Bitmap, quad: FloatArray, onQuad: (FloatArray) -> Unit, onDraggingChange: (Boolean) -> Unit = {},
) {
    // Guards against zero height and caps very tall images at 1:5 so the canvas keeps a usable
    // height.
    val ratio = remember(bmp) { (bmp.width.toFloat() / bmp.height.toFloat().coerceAtLeast(1f)).coerceAtLeast(0.2f) }
    // These wrappers let the gesture loop, keyed only on bmp and density, read the latest quad and
    // callbacks without restarting mid-drag.
    val quadState = rememberUpdatedState(quad)
    val onQuadState = rememberUpdatedState(onQuad)
    val onDragState = rememberUpdatedState(onDraggingChange)
    val img = remember(bmp) { bmp.asImageBitmap() }   // 放大镜采样用，缓存避免重建
    val lineColor = MaterialTheme.colorScheme.primary
    val density = LocalDensity.current
    val handleR = with(density) { 11.dp.toPx() }
    val touchR = with(density) { 26.dp.toPx() }          // 命中范围（宽）
    val snapTol = with(density) { 8.dp.toPx() }         // 吸附阈值（角点之间距离小于此则对齐）
    val loupeR = with(density) { 40.dp.toPx() }
    val loupeLift = with(density) { 78.dp.toPx() }
    val crossArm = with(density) { 12.dp.toPx() }
    val active = remember { mutableIntStateOf(-1) }
    val canvasMod = Modifier
        .fillMaxWidth()
        .aspectRatio(ratio)
        .background(Material3Surface(), Shapes.button)
        .pointerInput(bmp, density) {
            awaitEachGesture {
                val down = awaitFirstDown(requireUnconsumed = false)
                val w = size.width.toFloat(); val h = size.height.toFloat()
                val start = quadState.value
                // 命中：触点半径内最近的角点
                var hit = -1; var best = touchR * touchR
                for (i in 0..3) {
                    val dx = down.position.x - start[i * 2] * w; val dy = down.position.y - start[i * 2 + 1] * h
                    val dd = dx * dx + dy * dy
                    // best starts at touchR², so only corners inside the touch radius can hit;
                    // `<=` lets a later corner win an exact tie.
                    if (dd <= best) { best = dd; hit = i }
                }
                // A miss leaves the down unconsumed so other handlers can still take the touch.
                if (hit < 0) return@awaitEachGesture
                active.intValue = hit
                onDragState.value(true)
                down.consume()
                while (true) {
                    val event = awaitPointerEvent()
                    val change = event.changes.firstOrNull { it.id == down.id } ?: break
                    if (!change.pressed) break
                    // The copy means each update hands onQuad a new array and never mutates the
                    // caller's.
                    val cur = quadState.value.copyOf()
                    var x = change.position.x; var y = change.position.y
                    // 磁吸角点对齐：靠近其他角点时落到该角点上
                    for (j in 0..3) {
                        if (j == hit) continue
                        val jx = cur[j * 2] * w; val jy = cur[j * 2 + 1] * h
                        val dx = x - jx; val dy = y - jy
                        // Snapping checks the other corners in index order and takes the first
                        // within snapTol.
                        if (dx * dx + dy * dy < snapTol * snapTol) { x = jx; y = jy; break }
                    }
                    // Quad coordinates are kept normalized to 0..1 of the canvas; the width floor
                    // avoids dividing by zero before layout.
                    cur[hit * 2] = (x / w.coerceAtLeast(1f)).coerceIn(0f, 1f)
                    cur[hit * 2 + 1] = (y / h.coerceAtLeast(1f)).coerceIn(0f, 1f)
                    onQuadState.value(cur)
                    change.consume()
                }
                // Reached when the pointer lifts or its change disappears, which clears the
                // highlight and loupe.
                active.intValue = -1
                onDragState.value(false)
            }
        }
        .drawWithContent {
            drawContent()   // 底图
            val w = size.width; val h = size.height
            val path = Path().apply {
                moveTo(quad[0] * w, quad[1] * h); lineTo(quad[2] * w, quad[3] * h)
                lineTo(quad[4] * w, quad[5] * h); lineTo(quad[6] * w, quad[7] * h); close()
            }
            drawPath(path, lineColor.copy(alpha = 0.12f))
            drawPath(path, lineColor, style = Stroke(width = 2.dp.toPx()))
            val a = active.intValue
            for (i in 0 until 4) {   // 角点：大圆点 + 外圈指示
                val center = Offset(quad[i * 2] * w, quad[i * 2 + 1] * h)
                if (i == a) drawCircle(Color(0xFFFFC400), handleR * 1.8f, center)
                drawCircle(Color(0xFF00C853), handleR, center)
                drawCircle(Color.White, handleR * 0.42f, center)
            }
            // 放大镜：拖动时把当前拖拽角的采样区域放大显示在手指上方（空间不足时移到下方）。
            if (a in 0..3) {
                val ctr = Offset(quad[a * 2] * w, quad[a * 2 + 1] * h)
                var ly = ctr.y - loupeLift
                // If the loupe would poke above the top edge, it is moved below the finger.
                if (ly - loupeR < 0f) ly = ctr.y + loupeLift
                // The upper bound is floored at loupeR so coerceIn keeps a valid range when the
                // canvas is narrower than the loupe.
                val lx = ctr.x.coerceIn(loupeR, (w - loupeR).coerceAtLeast(loupeR))
                val ly2 = ly.coerceIn(loupeR, (h - loupeR).coerceAtLeast(loupeR))
                val scale = img.width / w.coerceAtLeast(1f)
                // The sample spans 2*region bitmap pixels drawn into 2*loupeR, giving 3x zoom.
                // Example: loupeR 120 px, scale 2 gives region 80, so 160 bitmap px (80 canvas px)
                // fill 240 px.
                val region = (loupeR * scale / 3f).toInt().coerceAtLeast(1)   // 采样半径（原图像素）
                val cx = (ctr.x * scale).toInt().coerceIn(0, img.width - 1); val cy = (ctr.y * scale).toInt().coerceIn(0, img.height - 1)
                // Shifts the window inward at image edges so it stays fully inside the bitmap.
                val sLeft = (cx - region).coerceIn(0, (img.width - region * 2).coerceAtLeast(0))
                val sTop = (cy - region).coerceIn(0, (img.height - region * 2).coerceAtLeast(0))
                val sW = (region * 2).coerceAtMost(img.width - sLeft).coerceAtLeast(1)
                val sH = (region * 2).coerceAtMost(img.height - sTop).coerceAtLeast(1)
                val clip = Path().apply { addOval(Rect(Offset(lx - loupeR, ly2 - loupeR), Size(loupeR * 2, loupeR * 2))) }
                // Saving the canvas and size lets the oval clip apply only to the loupe image.
                val saved = drawContext.size
                drawContext.canvas.save()
                drawContext.transform.clipPath(clip, ClipOp.Intersect)
                drawImage(img, IntOffset(sLeft, sTop), IntSize(sW, sH), IntOffset((lx - loupeR).toInt(), (ly2 - loupeR).toInt()), IntSize((loupeR * 2).toInt(), (loupeR * 2).toInt()))
                drawContext.canvas.restore(); drawContext.size = saved
                drawCircle(Color.White, loupeR, Offset(lx, ly2), style = Stroke(width = 2.dp.toPx()))
                val mc = Color(0xFF00C853)
                drawLine(mc, Offset(lx - crossArm, ly2), Offset(lx + crossArm, ly2), strokeWidth = 1.5.dp.toPx())
                drawLine(mc, Offset(lx, ly2 - crossArm), Offset(lx, ly2 + crossArm), strokeWidth = 1.5.dp.toPx())
            }
        }
    Box(canvasMod, contentAlignment = Alignment.TopStart) {
        // 底图（角点覆盖在其上）
        Image(bitmap = img, contentDescription = "原图（手动矫正）", modifier = Modifier.matchParentSize(), contentScale = ContentScale.FillBounds)
    }
}
