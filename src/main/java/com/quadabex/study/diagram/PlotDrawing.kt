/*
 * Turns a JSON plot description into a Drawing and then paints it on an Android Canvas. prepare
 * checks the input, passes the bounds and curves to PlotGeometry.prepare, and picks a frame. It
 * also stores marker points as fractions of the bounds and builds one Path per prepared curve in
 * frame pixels. draw then paints the grid, the arrowed axes, the ticks and labels, the clipped
 * curves, the markers and a two-column legend in that order. It reuses one Paint, whose colour,
 * style, width and text size are set again before each part.
 */
package com.quadabex.study.diagram

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path

import org.json.JSONObject

object PlotDrawing {
    /**
     * Maps fractions of the bounds to pixels. y is flipped so that 0 is the bottom edge: in the
     * default frame, y(0.5) = 300 - 128 = 172.
     */
    data class Frame(val left: Float, val top: Float, val width: Float, val height: Float) {
        val right: Float get() = left + width
        val bottom: Float get() = top + height
        fun x(value: Double): Float = (left + value * width).toFloat()
        fun y(value: Double): Float = (bottom - value * height).toFloat()
    }
    /**
     * x and y are fractions of the bounds in 0..1, not data units, so draw passes them straight to
     * Frame.
     */
    data class Marker(val x: Double, val y: Double, val open: Boolean, val label: String)
    data class Drawing(
        val geometry: PlotGeometry.Drawing,
        val paths: List<Path>,
        val markers: List<Marker>,
        val frame: Frame,
        val xLabel: String,
        val yLabel: String,
        val grid: Boolean
    )

    /**
     * Colours are picked by curve index for both the path and the legend. The 1..8 check in
     * prepare keeps every index inside these eight entries.
     */
    private val colors = intArrayOf(
        Color.rgb(20, 90, 180), Color.rgb(190, 40, 45), Color.rgb(15, 125, 90),
        Color.rgb(150, 70, 130), Color.rgb(170, 100, 20), Color.rgb(15, 130, 150),
        Color.rgb(75, 75, 75), Color.rgb(100, 110, 20)
    )

    fun prepare(o: JSONObject): Drawing {
        val bounds = PlotGeometry.Bounds(
            o.getDouble("xMin"), o.getDouble("xMax"),
            o.getDouble("yMin"), o.getDouble("yMax")
        )
        val functions = o.getJSONArray("functions")
        require(functions.length() in 1..8) { "函数图需要1至8条曲线" }
        val curves = (0 until functions.length()).map { i ->
            val value = functions.getJSONObject(i)
            // Only "function" mode may leave out its range, which defaults to the x bounds through
            // from/to. Any other mode must supply tMin and tMax, or getDouble throws.
            val mode = value.optString("mode", "function")
            PlotGeometry.Curve(
                mode, value.optString("expression"), value.optString("xExpression"),
                value.optString("yExpression"),
                if (mode == "function") if (value.has("from")) value.getDouble("from") else bounds.xMin else value.getDouble("tMin"),
                if (mode == "function") if (value.has("to")) value.getDouble("to") else bounds.xMax else value.getDouble("tMax"),
                prepareLabel(value.optString("label"), 24)
            )
        }
        val prepared = PlotGeometry.prepare(bounds, curves)
        // Equal scale: fit the range into 448x256 with one factor, centred on (296, 172)
        val frame = if (!prepareBoolean(o, "equalScale")) Frame(72f, 44f, 448f, 256f) else {
            // One factor scales both axes. For x in -5..5 and y in -1..1, scale = min(44.8, 128) =
            // 44.8, which gives a 448 x 89.6 frame whose top is 172 - 44.8 = 127.2.
            val scale = minOf(448 / (bounds.xMax - bounds.xMin), 256 / (bounds.yMax - bounds.yMin))
            val width = ((bounds.xMax - bounds.xMin) * scale).toFloat()
            val height = ((bounds.yMax - bounds.yMin) * scale).toFloat()
            // A very lopsided range leaves one side under 80 pixels and is rejected. For example,
            // y spanning 0.1 beside x spanning 10 gives a height of 4.48.
            require(width >= 80f && height >= 80f) { "等比例坐标跨度差异过大，请调整范围" }
            Frame(296f - width / 2, 172f - height / 2, width, height)
        }
        val pointArray = o.optJSONArray("points")
        /**
         * optJSONArray gives null both when "points" is absent and when it is not an array. The
         * has check tells these cases apart, so a non-array value fails instead of being ignored.
         */
        require(!o.has("points") || pointArray != null) { "points 必须为数组" }
        require((pointArray?.length() ?: 0) <= 32) { "标记点不能超过32个" }
        val markers = (0 until (pointArray?.length() ?: 0)).map { index ->
            val item = pointArray!!.getJSONObject(index)
            val x = item.getDouble("x"); val y = item.getDouble("y")
            // Points outside the bounds or non-finite are rejected rather than clipped. This keeps
            // every stored fraction in 0..1.
            require(x.isFinite() && y.isFinite() && x in bounds.xMin..bounds.xMax && y in bounds.yMin..bounds.yMax) { "标记点超出坐标范围" }
            Marker((x - bounds.xMin) / (bounds.xMax - bounds.xMin), (y - bounds.yMin) / (bounds.yMax - bounds.yMin), prepareBoolean(item, "open"), prepareLabel(item.optString("label"), 16))
        }
        val paths = prepared.curves.map { curve ->
            Path().also { path ->
                var previous: PlotGeometry.Point? = null
                // A new subpath starts whenever a segment does not begin where the previous one
                // ended. Gaps between segments are therefore left open instead of bridged by
                // lineTo.
                curve.segments.forEach { segment ->
                    if (previous != segment.a) path.moveTo(frame.x(segment.a.x), frame.y(segment.a.y))
                    path.lineTo(frame.x(segment.b.x), frame.y(segment.b.y)); previous = segment.b
                }
            }
        }
        return Drawing(prepared, paths, markers, frame, prepareLabel(o.optString("xLabel", "x"), 12), prepareLabel(o.optString("yLabel", "y"), 12), prepareBoolean(o, "grid"))
    }

    /**
     * Empty labels pass. draw skips blank marker and legend labels.
     */
    private fun prepareLabel(value: String, limit: Int): String {
        require(value.length <= limit && value.none(Char::isISOControl)) { "图形标签过长或含控制字符" }; return value
    }

    /**
     * Absent means false. A present value must be a real JSON boolean, so the string "true" or the
     * number 1 fails the check.
     */
    private fun prepareBoolean(value: JSONObject, name: String): Boolean {
        if (value.has(name)) require(value.get(name) is Boolean) { "$name 必须是布尔值" }
        return value.optBoolean(name, false)
    }

    fun draw(c: Canvas, drawing: Drawing) {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeWidth = 1.5f; textSize = 13f }
        val geometry = drawing.geometry.bounds
        // These helpers take data units, unlike Frame.x/y, which take fractions. Ticks are given
        // in data units.
        fun x(value: Double) = drawing.frame.x((value - geometry.xMin) / (geometry.xMax - geometry.xMin))
        fun y(value: Double) = drawing.frame.y((value - geometry.yMin) / (geometry.yMax - geometry.yMin))
        // When zero lies outside the bounds, the axis is pinned to the nearest frame edge rather
        // than drawn outside it.
        val axisX = x(0.0).coerceIn(drawing.frame.left, drawing.frame.right)
        val axisY = y(0.0).coerceIn(drawing.frame.top, drawing.frame.bottom)
        if (drawing.grid) {
            paint.color = Color.rgb(225, 225, 225)
            drawing.geometry.xTicks.forEach { tick -> c.drawLine(x(tick.value), drawing.frame.top, x(tick.value), drawing.frame.bottom, paint) }
            drawing.geometry.yTicks.forEach { tick -> c.drawLine(drawing.frame.left, y(tick.value), drawing.frame.right, y(tick.value), paint) }
        }
        paint.color = Color.BLACK
        // The x axis extends 10 pixels past the frame. The next two short lines form its
        // arrowhead, and the y axis mirrors this above the top.
        c.drawLine(drawing.frame.left, axisY, drawing.frame.right + 10f, axisY, paint)
        c.drawLine(drawing.frame.right + 10f, axisY, drawing.frame.right + 3f, axisY - 4f, paint)
        c.drawLine(drawing.frame.right + 10f, axisY, drawing.frame.right + 3f, axisY + 4f, paint)
        c.drawLine(axisX, drawing.frame.bottom, axisX, drawing.frame.top - 10f, paint)
        c.drawLine(axisX, drawing.frame.top - 10f, axisX - 4f, drawing.frame.top - 3f, paint)
        c.drawLine(axisX, drawing.frame.top - 10f, axisX + 4f, drawing.frame.top - 3f, paint)
        drawing.geometry.xTicks.forEach { tick ->
            val pointerX = x(tick.value); c.drawLine(pointerX, axisY - 3f, pointerX, axisY + 3f, paint)
            c.drawText(tick.label, pointerX - paint.measureText(tick.label) / 2, axisY + 18f, paint)
        }
        drawing.geometry.yTicks.forEach { tick ->
            // The zero tick sits on the x axis when the y axis is in range, so it is skipped there
            if (tick.value == 0.0 && geometry.xMin <= 0.0 && geometry.xMax >= 0.0) return@forEach
            val pointerY = y(tick.value); c.drawLine(axisX - 3f, pointerY, axisX + 3f, pointerY, paint)
            c.drawText(tick.label, axisX - 7 - paint.measureText(tick.label), pointerY + 4f, paint)
        }
        // The x label goes 20 pixels right of the frame but is pulled left so that its text ends
        // by x = 590.
        c.drawText(drawing.xLabel, minOf(drawing.frame.right + 20, 590f - paint.measureText(drawing.xLabel)), axisY - 9f, paint)
        c.drawText(drawing.yLabel, (axisX + 8f).coerceAtMost(590f - paint.measureText(drawing.yLabel)), drawing.frame.top - 17f, paint)
        // The clip confines curves to the frame. restore removes it before the markers, so edge
        // markers and their labels are not cut.
        c.save(); c.clipRect(drawing.frame.left, drawing.frame.top, drawing.frame.right, drawing.frame.bottom)
        paint.style = Paint.Style.STROKE; paint.strokeWidth = 2f
        drawing.paths.forEachIndexed { index, path -> paint.color = colors[index]; c.drawPath(path, paint) }
        c.restore()
        drawing.markers.forEach { marker ->
            val pointX = drawing.frame.x(marker.x); val pointY = drawing.frame.y(marker.y)
            // A white or black fill followed by a black outline makes open markers hollow rings
            // and the others solid dots.
            paint.style = Paint.Style.FILL; paint.color = if (marker.open) Color.WHITE else Color.BLACK
            c.drawCircle(pointX, pointY, 4.5f, paint)
            paint.style = Paint.Style.STROKE; paint.color = Color.BLACK; paint.strokeWidth = 1.5f
            c.drawCircle(pointX, pointY, 4.5f, paint)
            if (marker.label.isNotBlank()) {
                paint.style = Paint.Style.FILL
                // The label is kept left of the frame's right edge and at least 13 pixels below
                // its top.
                c.drawText(marker.label, (pointX + 7).coerceAtMost(drawing.frame.right - paint.measureText(marker.label)), (pointY - 8f).coerceAtLeast(drawing.frame.top + 13f), paint)
            }
        }
        // Legend: two columns below the plot, text shrunk down to 9 until it fits 227px
        drawing.geometry.curves.forEachIndexed { index, curve ->
            if (curve.label.isBlank()) return@forEachIndexed
            // Even indices go in the left column and odd ones in the right. Index 3 lands at left
            // 332, top 359.
            val column = index % 2; val row = index / 2
            val left = 64f + column * 268; val top = 343f + row * 16
            paint.color = colors[index]; paint.strokeWidth = 2.5f
            c.drawLine(left, top - 4f, left + 18, top - 4f, paint)
            paint.style = Paint.Style.FILL; paint.textSize = 13f
            while (paint.measureText(curve.label) > 227f && paint.textSize > 9f) paint.textSize -= 1f
            // The size is reset to 13 after each label, so a shrunk label does not carry its size
            // to the next one.
            c.drawText(curve.label, left + 25, top, paint); paint.textSize = 13f
        }
    }
}
