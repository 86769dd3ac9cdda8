/*
 * Validates plot bounds and one to eight curve definitions, samples each curve as an explicit
 * function of x, a parametric pair or a polar radius of t with exp4j expressions, and returns line
 * segments in normalized unit-square coordinates together with axis ticks. prepare checks the
 * inputs, then sample walks 256 even steps of each domain. Each step is refined by the recursive
 * split, which calls point to evaluate and clip to keep only the visible part. The evaluation
 * counter and segment list belong to a single sample call. Ticks are computed separately for each
 * axis.
 */
package com.quadabex.study.diagram

import java.math.BigDecimal
import java.math.RoundingMode
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.log10
import kotlin.math.pow
import kotlin.math.sin
import net.objecthunter.exp4j.Expression
import net.objecthunter.exp4j.ExpressionBuilder

object PlotGeometry {
    data class Bounds(val xMin: Double, val xMax: Double, val yMin: Double, val yMax: Double)
    data class Curve(
        val mode: String = "function",
        val expression: String = "",
        val xExpression: String = "",
        val yExpression: String = "",
        val start: Double, val end: Double, val label: String = "",
    )
    data class Point(val x: Double, val y: Double)
    data class Segment(val a: Point, val b: Point)
    data class Tick(val value: Double, val label: String)
    data class RenderedCurve(val label: String, val segments: List<Segment>, val evaluations: Int)
    data class Drawing(
        val bounds: Bounds,
        val curves: List<RenderedCurve>,
        val xTicks: List<Tick>,
        val yTicks: List<Tick>,
    )

    /**
     * Every check throws IllegalArgumentException before any expression is parsed or evaluated.
     */
    fun prepare(bounds: Bounds, curves: List<Curve>): Drawing {
        require(listOf(bounds.xMin, bounds.xMax, bounds.yMin, bounds.yMax)
            .all { it.isFinite() && abs(it) <= 1e8 }) {
            "函数图坐标范围无效"
        }
        require(bounds.xMax - bounds.xMin in 1e-6..1e8 && bounds.yMax - bounds.yMin in 1e-6..1e8) {
            "函数图坐标跨度无效"
        }
        require(curves.size in 1..8) { "函数图需要1至8条曲线" }
        val rendered = curves.map { curve -> sample(bounds, curve) }
        return Drawing(bounds, rendered, ticks(bounds.xMin, bounds.xMax), ticks(bounds.yMin, bounds.yMax))
    }

    /**
     * Only function mode must lie inside the x range; parametric reads xExpression and
     * yExpression, the other modes read expression, and only function mode uses the variable x.
     */
    private fun sample(bounds: Bounds, curve: Curve): RenderedCurve {
        require(curve.mode in setOf("function", "parametric", "polar")) { "未知曲线模式" }
        require(curve.start.isFinite() && curve.end.isFinite() && abs(curve.start) <= 1e8 &&
            abs(curve.end) <= 1e8 && curve.end - curve.start in 1e-9..1e8) {
            "曲线定义域无效"
        }
        require(curve.label.length <= 24 && !curve.label.contains('\n') && !curve.label.contains('\r')) {
            "曲线标签过长"
        }
        if (curve.mode == "function") {
            require(curve.start >= bounds.xMin && curve.end <= bounds.xMax) {
                "分段定义域必须位于横坐标范围内"
            }
        }
        val variable = if (curve.mode == "function") "x" else "t"
        val expr = parseExpression(variable, if (curve.mode == "parametric") curve.xExpression else curve.expression)
        val yExpr = if (curve.mode == "parametric") parseExpression(variable, curve.yExpression) else null
        var evaluations = 0

        // Evaluates the curve at a parameter value and maps it to normalized [0, 1] plot coordinates.
        fun point(value: Double): Point? {
            // Failed and rejected evaluations are counted too, so evaluations reports the total
            // sampling cost.
            evaluations += 1
            // Any exception thrown while evaluating becomes null, so an undefined value leaves a
            // gap instead of aborting the drawing.
            val position = runCatching {
                val shared = expr.setVariable(variable, value).evaluate()
                val pairValue = when (curve.mode) {
                    "function" -> value to shared
                    "parametric" -> shared to requireNotNull(yExpr).setVariable(variable, value).evaluate()
                    else -> shared * cos(value) to shared * sin(value)
                }
                // Example: with x bounds −10..10, x = 5 maps to 15 / 20 = 0.75.
                Point((pairValue.first - bounds.xMin) / (bounds.xMax - bounds.xMin),
                    (pairValue.second - bounds.yMin) / (bounds.yMax - bounds.yMin))
            }.getOrNull()
            // Points beyond ±1e12 in normalized units are treated like failed evaluations.
            return position?.takeIf { it.x.isFinite() && it.y.isFinite() &&
                abs(it.x) <= 1e12 && abs(it.y) <= 1e12 }
        }

        val rawSegments = mutableListOf<Segment>()

        // Adaptive subdivision: refines intervals whose midpoint strays from the chord or whose chord is long.
        fun split(start: Double, startPoint: Point?, end: Double, endPoint: Point?, depth: Int) {
            val middle = (start + end) / 2
            val middlePoint = point(middle)
            if (startPoint == null && endPoint == null && middlePoint == null) return
            val middleError = if (startPoint != null && endPoint != null && middlePoint != null) {
                val chordX = (startPoint.x + endPoint.x) / 2
                val chordY = (startPoint.y + endPoint.y) / 2
                // Weighting by 448 and 256 measures deviation in those units; a midpoint 0.01 off
                // the chord midpoint in x gives 4.48.
                hypot((middlePoint.x - chordX) * 448, (middlePoint.y - chordY) * 256)
            } else Double.POSITIVE_INFINITY
            val distance = if (startPoint != null && endPoint != null)
                hypot((startPoint.x - endPoint.x) * 448, (startPoint.y - endPoint.y) * 256)
            else Double.POSITIVE_INFINITY
            // Depth is capped at 4, so one grid step costs at most 1+2+4+8+16 = 31 midpoint
            // evaluations, and a curve at most 256·31+257 = 8193.
            if (depth < 4 && (middleError > 0.8 || distance > 24)) {
                split(start, startPoint, middle, middlePoint, depth + 1)
                split(middle, middlePoint, end, endPoint, depth + 1)
            } else if (startPoint != null && endPoint != null && middleError <= 2) {
                clip(startPoint, endPoint)?.let(rawSegments::add)
            }
        }

        // Each step's end point is reused as the next start, so grid points are evaluated only
        // once.
        var previous = curve.start
        var previousPoint = point(previous)
        for (index in 1..256) {
            // Deriving each value from the index avoids drift from repeated addition.
            val value = curve.start + (curve.end - curve.start) * index / 256
            val current = point(value)
            split(previous, previousPoint, value, current, 0)
            previous = value
            previousPoint = current
        }
        return RenderedCurve(curve.label, rawSegments, evaluations)
    }

    private fun parseExpression(variable: String, source: String): Expression {
        // Only the declared variable name is accepted; validate(false) checks structure without
        // requiring a value for it.
        require(source.length in 1..160) { "曲线表达式长度无效" }
        val expression = ExpressionBuilder(source).variable(variable).build()
        require(expression.validate(false).isValid) { "曲线表达式无效" }
        return expression
    }

    // Clips the segment to the unit square (Liang–Barsky).
    private fun clip(a: Point, b: Point): Segment? {
        val dx = b.x - a.x
        val dy = b.y - a.y
        var start = 0.0
        var end = 1.0
        // p < 0 means the line enters through this edge, which raises start; p > 0 means it
        // leaves, which lowers end; p == 0 means it runs parallel and is rejected when it lies
        // outside.
        fun boundary(p: Double, q: Double): Boolean {
            if (p == 0.0) return q >= 0.0
            val r = q / p
            if (p < 0.0) start = maxOf(start, r) else end = minOf(end, r)
            return start <= end
        }
        if (!boundary(-dx, a.x) || !boundary(dx, 1.0 - a.x) ||
            !boundary(-dy, a.y) || !boundary(dy, 1.0 - a.y)) return null
        // coerceIn absorbs rounding that lands just outside [0, 1].
        fun at(t: Double) = Point((a.x + dx * t).coerceIn(0.0, 1.0), (a.y + dy * t).coerceIn(0.0, 1.0))
        val segment = Segment(at(start), at(end))
        // A zero-length result, such as a touch at a corner, is dropped.
        return segment.takeIf { it.a != it.b }
    }

    fun ticks(minimum: Double, maximum: Double): List<Tick> {
        require(minimum.isFinite() && maximum.isFinite() && maximum > minimum)
        // Aims for about five intervals: for 0..7 the target is 1.4, the power is 1 and the step
        // is 2, giving ticks 0, 2, 4, 6.
        val target = (maximum - minimum) / 5
        val power = 10.0.pow(floor(log10(target)))
        // The slight tolerance accepts a step that equals the target up to rounding from pow and
        // log10.
        val step = listOf(1.0, 2.0, 2.5, 5.0, 10.0).first { it * power >= 0.999999999999 * target } * power
        // The epsilons keep an endpoint that is a multiple of step despite rounding.
        val first = ceil(minimum / step - 1e-10).toLong()
        val last = floor(maximum / step + 1e-10).toLong()
        if (last < first) return emptyList()
        // At most eight ticks are produced.
        val values = (first..minOf(last, first + 7)).map {
            val rawValue = it * step
            if (it == 0L) 0.0 else rawValue
        }
        // Precision of scientific labels follows the smallest non-zero tick magnitude.
        val smallest = values.filter { it != 0.0 }.minOfOrNull { abs(it) }
        val magnitude = floor(log10(smallest ?: abs(step))).toInt()
        // The mantissa keeps at least 4 decimals; for step 2.5e-5 the ratio is 2.5 with scale 1,
        // so 4 is used and the label becomes "2.5e-5".
        val scale = maxOf(4, BigDecimal.valueOf(abs(step) / 10.0.pow(magnitude))
            .stripTrailingZeros().scale())
        return values.map { value ->
            Tick(value, when {
                value == 0.0 -> "0"
                abs(value) >= 1e6 || abs(value) < 1e-4 -> {
                    val exponent = floor(log10(abs(value))).toInt()
                    BigDecimal.valueOf(value / 10.0.pow(exponent))
                        .setScale(scale, RoundingMode.HALF_UP).stripTrailingZeros()
                        .toPlainString() + "e$exponent"
                }
                else -> BigDecimal.valueOf(value).setScale(8, RoundingMode.HALF_UP)
                    .stripTrailingZeros().toPlainString()
            })
        }
    }
}
