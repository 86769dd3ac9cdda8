package com.quadabex.study.diagram

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.View
import kotlin.math.min

/**
 * 画一张结构化题图：按 [spec] 的 kind 交给对应的绘制文件（plot → PlotDrawing，chemistry/smiles →
 * ChemistryDrawing，flowchart → FlowDrawing 的布局与走线，scene 图元与 ScientificSymbols，oblique
 * 斜二测投影），逻辑画布等比缩放后居中。table 由 Compose 侧按行列显示。
 */
class DiagramView(context: Context, var spec: DiagramSpec) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawColor(Color.WHITE)
        val flow = spec.flowDrawing
        val (w, h) = if (flow != null) flow.layout.width to flow.layout.height else 600f to 400f
        val scale = min(width / w, height / h)
        if (scale <= 0f) return
        canvas.save()
        canvas.translate((width - w * scale) / 2f, (height - h * scale) / 2f)
        canvas.scale(scale, scale)
        when (spec.kind) {
            "plot" -> spec.plotDrawing?.let { PlotDrawing.draw(canvas, it) }
            "chemistry", "smiles" -> spec.chemistryDrawing?.let { ChemistryDrawing.draw(canvas, it) }
            "flowchart" -> flow?.let { drawFlow(canvas, it) }
            "scene" -> drawScene(canvas)
            "oblique" -> drawOblique(canvas)
        }
        canvas.restore()
    }

    private fun colorOf(name: String) = when (name) {
        "red" -> Color.rgb(211, 47, 47); "blue" -> Color.rgb(25, 118, 210)
        "green" -> Color.rgb(56, 142, 60); "gray" -> Color.GRAY
        else -> Color.BLACK
    }

    private fun drawScene(c: Canvas) {
        val entities = spec.data.getJSONArray("entities")
        for (i in 0 until entities.length()) {
            val e = entities.getJSONObject(i)
            val color = colorOf(e.optString("color", "black"))
            val symbol = spec.sceneSymbols[i]
            if (symbol != null) { ScientificSymbols.draw(c, symbol, color); continue }
            paint.reset(); paint.isAntiAlias = true; paint.color = color; paint.strokeWidth = 2f; paint.textSize = 18f
            paint.style = if (e.optString("fill", "none") == "none") Paint.Style.STROKE else Paint.Style.FILL_AND_STROKE
            if (e.optBoolean("dashed")) paint.pathEffect = DashPathEffect(floatArrayOf(8f, 6f), 0f)
            fun f(k: String) = e.getDouble(k).toFloat()
            when (e.getString("type")) {
                "line" -> c.drawLine(f("x"), f("y"), f("x2"), f("y2"), paint)
                "arrow" -> {
                    c.drawLine(f("x"), f("y"), f("x2"), f("y2"), paint)
                    val dx = f("x2") - f("x"); val dy = f("y2") - f("y")
                    val len = kotlin.math.hypot(dx, dy).coerceAtLeast(1f); val ux = dx / len; val uy = dy / len
                    c.drawLine(f("x2"), f("y2"), f("x2") - ux * 12 - uy * 5, f("y2") - uy * 12 + ux * 5, paint)
                    c.drawLine(f("x2"), f("y2"), f("x2") - ux * 12 + uy * 5, f("y2") - uy * 12 - ux * 5, paint)
                }
                "circle" -> c.drawCircle(f("x"), f("y"), f("r"), paint)
                "ellipse" -> c.drawOval(RectF(f("x") - f("rx"), f("y") - f("ry"), f("x") + f("rx"), f("y") + f("ry")), paint)
                "rect" -> c.drawRect(f("x"), f("y"), f("x") + f("w"), f("y") + f("h"), paint)
                "polygon", "polyline" -> {
                    val pts = e.getJSONArray("points")
                    val path = Path()
                    for (j in 0 until pts.length()) {
                        val p = pts.getJSONArray(j)
                        if (j == 0) path.moveTo(p.getDouble(0).toFloat(), p.getDouble(1).toFloat())
                        else path.lineTo(p.getDouble(0).toFloat(), p.getDouble(1).toFloat())
                    }
                    if (e.getString("type") == "polygon") path.close()
                    c.drawPath(path, paint)
                }
                "text" -> { paint.style = Paint.Style.FILL; c.drawText(e.getString("text"), f("x"), f("y"), paint) }
            }
        }
    }

    /** 斜二测：x 水平，y 沿 45° 缩短一半，z 竖直；按顶点范围放进 600×400 画布。 */
    private fun drawOblique(c: Canvas) {
        val vs = spec.data.getJSONArray("vertices")
        val pts = (0 until vs.length()).map { i ->
            val v = vs.getJSONObject(i)
            val x = v.getDouble("x") + v.getDouble("y") * 0.5 * Math.cos(Math.PI / 4)
            val y = -(v.getDouble("z") + v.getDouble("y") * 0.5 * Math.sin(Math.PI / 4))
            Triple(x, y, v.optString("label"))
        }
        val minX = pts.minOf { it.first }; val maxX = pts.maxOf { it.first }
        val minY = pts.minOf { it.second }; val maxY = pts.maxOf { it.second }
        val s = min(520.0 / (maxX - minX).coerceAtLeast(1e-6), 320.0 / (maxY - minY).coerceAtLeast(1e-6))
        fun sx(x: Double) = (300 + (x - (minX + maxX) / 2) * s).toFloat()
        fun sy(y: Double) = (200 + (y - (minY + maxY) / 2) * s).toFloat()
        paint.reset(); paint.isAntiAlias = true; paint.color = Color.BLACK; paint.strokeWidth = 2f; paint.textSize = 18f
        val edges = spec.data.getJSONArray("edges")
        for (i in 0 until edges.length()) {
            val e = edges.getJSONObject(i)
            val a = pts[e.getInt("a")]; val b = pts[e.getInt("b")]
            paint.pathEffect = if (e.optBoolean("hidden")) DashPathEffect(floatArrayOf(8f, 6f), 0f) else null
            c.drawLine(sx(a.first), sy(a.second), sx(b.first), sy(b.second), paint)
        }
        paint.pathEffect = null
        pts.forEach { if (it.third.isNotBlank()) c.drawText(it.third, sx(it.first) + 4f, sy(it.second) - 4f, paint) }
    }

    private fun drawFlow(c: Canvas, d: FlowDrawing.Drawing) {
        paint.reset(); paint.isAntiAlias = true; paint.color = Color.BLACK; paint.strokeWidth = 2f
        for (route in d.routes) {
            paint.style = Paint.Style.STROKE
            route.points.zipWithNext().forEach { (a, b) -> c.drawLine(a.x, a.y, b.x, b.y, paint) }
            val (a, b) = route.points.takeLast(2).let { it.first() to it.last() }
            val dx = b.x - a.x; val dy = b.y - a.y
            val len = kotlin.math.hypot(dx, dy).coerceAtLeast(1f); val ux = dx / len; val uy = dy / len
            c.drawLine(b.x, b.y, b.x - ux * 10 - uy * 5, b.y - uy * 10 + ux * 5, paint)
            c.drawLine(b.x, b.y, b.x - ux * 10 + uy * 5, b.y - uy * 10 - ux * 5, paint)
        }
        paint.textSize = 20f
        for ((id, box) in d.layout.boxes) {
            paint.style = Paint.Style.STROKE
            c.drawRoundRect(RectF(box.x, box.y, box.x + box.width, box.y + box.height), 10f, 10f, paint)
            paint.style = Paint.Style.FILL
            val lines = d.nodes[id].orEmpty()
            var y = box.y + (box.height - lines.size * 23f) / 2f + 18f
            lines.forEach { c.drawText(it, box.x + (box.width - paint.measureText(it)) / 2f, y, paint); y += 23f }
        }
        paint.textSize = 14f
        for (label in d.labels.filterNotNull()) {
            paint.style = Paint.Style.FILL; paint.color = Color.WHITE
            c.drawRect(label.box.x, label.box.y, label.box.x + label.box.width, label.box.y + label.box.height, paint)
            paint.color = Color.BLACK
            var y = label.box.y + 17f
            label.lines.forEach { c.drawText(it, label.box.x + 4f, y, paint); y += 17f }
        }
    }
}
