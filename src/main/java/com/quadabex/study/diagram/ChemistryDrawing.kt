/*
 * Checks a JSON chemistry diagram request and turns it into measured text labels and bond line
 * segments, then paints them on an Android Canvas. prepare reads either a formula made of styled
 * text runs or a structure made of atoms and bonds. It checks each field against fixed limits and
 * throws IllegalArgumentException from require when a check fails. layout measures labels with a
 * Paint, so the boxes used for the bounds and overlap checks match what draw later renders. draw
 * takes a prepared Drawing, strokes every segment first and then fills the label text over them.
 */
package com.quadabex.study.diagram

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import org.json.JSONObject
import kotlin.math.abs
import kotlin.math.hypot

object ChemistryDrawing {
    /**
     * script is limited to normal, sub or sup by prepare. Sub and sup runs are sized at 0.65 of
     * the text size and moved vertically by script().
     */
    data class Run(val text: String, val script: String = "normal")
    /**
     * x and y are the centre of the label box, not the baseline, because layout centres both the
     * total width and the ink height on this point.
     */
    data class Text(val runs: List<Run>, val x: Float, val y: Float, val size: Float = 26f)
    data class Atom(
        val id: String,
        val element: String,
        val x: Float,
        val y: Float,
        val hydrogens: Int,
        val charge: Int,
        val isotope: Int
    )

    data class Bond(
        val from: String,
        val to: String,
        val order: Int,
        val style: String
    )

    /**
     * box is in canvas coordinates. The bounds check, the overlap check and bond trimming all use
     * it, and draw starts writing text at box.left.
     */
    data class Label(val text: Text, val box: RectF)
    data class Segment(val bond: Bond, val x: Float, val y: Float, val x2: Float, val y2: Float)
    data class Drawing(val labels: List<Label>, val segments: List<Segment>)

    /**
     * Element symbols are matched case-sensitively against this set.
     */
    private val elements = "H He Li Be B C N O F Ne Na Mg Al Si P S Cl Ar K Ca Sc Ti V Cr Mn Fe Co Ni Cu Zn Ga Ge As Se Br Kr Rb Sr Y Zr Nb Mo Tc Ru Rh Pd Ag Cd In Sn Sb Te I Xe Cs Ba La Ce Pr Nd Pm Sm Eu Gd Tb Dy Ho Er Tm Yb Lu Hf Ta W Re Os Ir Pt Au Hg Tl Pb Bi Po At Rn Fr Ra Ac Th Pa U Np Pu Am Cm Bk Cf Es Fm Md No Lr Rf Db Sg Bh Hs Mt Ds Rg Cn Nh Fl Mc Lv Ts Og".split(" ").toSet()
    /**
     * matches() must cover the whole id, so an id is 1 to 31 characters and starts with a letter.
     */
    private val idPattern = Regex("[A-Za-z][A-Za-z0-9_]{0,30}")

    /** Reads an integer while rejecting JSONObject's silent double truncation. */
    private fun integer(
        o: JSONObject,
        key: String,
        default: Int,
        range: IntRange
    ): Int {
        /**
         * A missing key returns the default without checking it against range.
         */
        if (!o.has(key)) return default
        /**
         * Reading the value as a double lets 2.5 be rejected rather than truncated to 2, as getInt
         * would do.
         */
        val value = o.getDouble(key)
        /**
         * For example, 3.0 passes for 0..8, but 3.5 fails because 3.5 != 3.0. NaN and infinities
         * fail isFinite before the comparisons run.
         */
        require(
            value.isFinite() &&
                value >= range.first && value <= range.last &&
                value == value.toInt().toDouble()
        ) { "Invalid chemistry integer: $key" }
        return value.toInt()
    }

    /** Reads a required coordinate that must be finite and within the given range. */
    private fun coordinate(o: JSONObject, key: String, range: ClosedFloatingPointRange<Double>): Float {
        val value = o.getDouble(key)
        require(value.isFinite() && value in range) { "Chemistry coordinate outside canvas" }
        return value.toFloat()
    }

    fun prepare(o: JSONObject): Drawing {
        val mode = o.getString("mode")
        require(mode in setOf("formula", "structure")) { "Unknown chemistry mode" }
        if (mode == "formula") {
            // getJSONArray throws if runs is missing, and the array must hold 1 to 80 entries.
            val source = o.getJSONArray("runs"); require(source.length() in 1..80)
            val runs = (0 until source.length()).map { run ->
                val value = source.getJSONObject(run)
                val script = value.optString("script", "normal")
                require(script in setOf("normal", "sub", "sup"))
                val text = value.getString("text")
                // Rejecting control characters keeps each run on a single line.
                require(text.isNotBlank() && text.length <= 40 && text.none(Character::isISOControl))
                Run(text, script)
            }
            require(runs.sumOf { it.text.length } <= 240)
            var text = layout(Text(runs, 300f, 200f, 30f))
            // The font shrinks by 1 per pass, from 30 to at most 14 (16 passes), and every pass
            // re-measures from scratch.
            while (text.box.width() > 540f && text.text.size > 14f) text = layout(text.text.copy(size = text.text.size - 1f))
            // Even at size 14 the width can still exceed 540, and this check catches that case.
            require(text.box.width() <= 540f) { "Split long formula into separate diagrams" }
            return Drawing(listOf(text), emptyList())
        }
        val source = o.getJSONArray("atoms"); val bondSource = o.getJSONArray("bonds")
        // A structure may have zero bonds but needs at least one atom.
        require(source.length() in 1..100 && bondSource.length() <= 150)
        val atoms = (0 until source.length()).map { index ->
            val value = source.getJSONObject(index)
            val id = value.getString("id")
            val element = value.getString("element")
            require(id.matches(idPattern) && element in elements) { "Invalid atom ID or element" }
            val x = coordinate(value, "x", 36.0..564.0)
            val y = coordinate(value, "y", 45.0..355.0)
            val hydrogens = integer(value, "hydrogens", 0, 0..8)
            val charge = integer(value, "charge", 0, -8..8)
            val isotope = integer(value, "isotope", 0, 0..300)
            Atom(
                id, element, x, y,
                hydrogens, charge, isotope
            )
        }
        // associateBy keeps only the last atom for a repeated id, so the map is smaller than the
        // list exactly when an id is duplicated.
        val atomById = atoms.associateBy { it.id }
        require(atomById.size == atoms.size) { "Duplicate atom ID" }
        // An unordered set of ids makes A-B and B-A count as the same pair.
        val seenPairs = mutableSetOf<Set<String>>()
        val bonds = (0 until bondSource.length()).map { index ->
            val value = bondSource.getJSONObject(index)
            val from = value.getString("from")
            val to = value.getString("to")
            require(from in atomById && to in atomById && from != to) { "Invalid bond endpoint" }
            require(seenPairs.add(setOf(from, to))) { "Repeated bond; use order=2 or order=3" }
            val order = integer(value, "order", 1, 1..3)
            val style = value.optString("style", "plain")
            require(style in setOf("plain", "wedge", "hashed", "aromatic", "crossed"))
            // Crossed bonds need order 2, wedge, hashed and aromatic bonds need order 1, and plain
            // bonds may have any order from 1 to 3. For example, a wedge with order 2 fails, while
            // a plain bond with order 3 passes.
            require(if (style == "crossed") order == 2 else style == "plain" || order == 1) { "Styled bonds require order=1, crossed double bonds require order=2" }
            Bond(from, to, order, style)
        }
        // Every pair of atoms is compared, which is 4950 pairs at 100 atoms, and centres must be
        // at least 22 apart.
        for (i in atoms.indices) for (j in i + 1 until atoms.size) {
            val a = atoms[i]
            val b = atoms[j]
            val distance = hypot((a.x - b.x).toDouble(), (a.y - b.y).toDouble()).toFloat()
            require(distance >= 22f) { "Atoms overlap" }
        }
        val bondedIds = bonds.flatMap { listOf(it.from, it.to) }.toSet()
        val skeletal = o.optBoolean("skeletal", false)
        val labels = atoms.mapNotNull { atom ->
            val hiddenCarbon = skeletal && atom.element == "C" && atom.charge == 0 && atom.isotope == 0 && atom.id in bondedIds
            if (hiddenCarbon) return@mapNotNull null
            // Runs are built in order: isotope superscript, element, H with a subscript count,
            // then charge superscript. For example, N with 4 hydrogens and charge +1 gives N, H, 4
            // (sub) and + (sup).
            val runs = buildList {
                if (atom.isotope > 0) add(Run(atom.isotope.toString(), "sup"))
                add(Run(atom.element))
                if (atom.hydrogens > 0) {
                    add(Run("H"))
                    if (atom.hydrogens > 1) add(Run(atom.hydrogens.toString(), "sub"))
                }
                if (atom.charge != 0) {
                    // A charge of ±1 shows only the sign, and -2 shows "2−" using the Unicode
                    // minus sign.
                    val amount = if (abs(atom.charge) == 1) "" else abs(atom.charge).toString()
                    add(Run(amount + if (atom.charge > 0) "+" else "−", "sup"))
                }
            }
            atom.id to layout(Text(runs, atom.x, atom.y))
        }.toMap()
        // Every label box must lie within 10..590 horizontally and 10..390 vertically.
        for (label in labels.values) require(inside(label.box)) { "Atom label outside canvas" }
        val labelList = labels.values.toList()
        for (i in labelList.indices) for (j in i + 1 until labelList.size) {
            // RectF.intersects does not count boxes whose edges only touch as overlapping.
            require(!RectF.intersects(labelList[i].box, labelList[j].box)) { "Atom labels overlap; spread atoms apart" }
        }
        val segments = bonds.map { bond ->
            val a0 = atomById.getValue(bond.from)
            val b0 = atomById.getValue(bond.to)
            // Each end is pulled in toward the other atom, so a bond stops just outside any label
            // at either end.
            val a = trim(labels, a0, b0)
            val b = trim(labels, b0, a0)
            // This dot product with the original direction turns non-positive when the two trimmed
            // ends cross each other between two close labels.
            val forward = (b.first - a.first) * (b0.x - a0.x) + (b.second - a.second) * (b0.y - a0.y)
            val visibleLength = hypot((b.first - a.first).toDouble(), (b.second - a.second).toDouble()).toFloat()
            require(forward > 0f && visibleLength >= 12f) { "Bond too short for atom labels" }
            Segment(bond, a.first, a.second, b.first, b.second)
        }
        return Drawing(labelList, segments)
    }

    /**
     * Returns the point where the ray from the atom centre toward the other atom leaves the label
     * box padded by 5. Taking the minimum scale picks the nearer padded edge. For example, an atom
     * at (100,100) with box.right 110 and the other atom at (200,100) gives scale (115−100)/100 =
     * 0.15 and the point (115,100). dx and dy are never both zero because atoms are at least 22
     * apart.
     */
    private fun trim(labels: Map<String, Label>, atom: Atom, other: Atom): Pair<Float, Float> {
        val label = labels[atom.id] ?: return atom.x to atom.y
        val box = label.box
        val dx = other.x - atom.x
        val dy = other.y - atom.y
        var scale = Float.POSITIVE_INFINITY
        if (dx > 0f) scale = minOf(scale, (box.right + 5f - atom.x) / dx)
        if (dx < 0f) scale = minOf(scale, (box.left - 5f - atom.x) / dx)
        if (dy > 0f) scale = minOf(scale, (box.bottom + 5f - atom.y) / dy)
        if (dy < 0f) scale = minOf(scale, (box.top - 5f - atom.y) / dy)
        return (atom.x + dx * scale) to (atom.y + dy * scale)
    }

    private fun inside(box: RectF) = box.left >= 10f && box.top >= 10f && box.right <= 590f && box.bottom <= 390f

    /**
     * Width is the sum of each run's advance at its scaled size. top and bottom are the union of
     * every run's ascent and descent after its script shift, relative to one shared baseline. For
     * example, top −30 and bottom 10 place the baseline at y+10 and give a box from y−20 to y+20.
     */
    private fun layout(text: Text): Label {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        var width = 0f
        var top = Float.POSITIVE_INFINITY
        var bottom = Float.NEGATIVE_INFINITY
        for (run in text.runs) {
            val scale = if (run.script == "normal") 1f else 0.65f
            paint.textSize = text.size * scale
            width += paint.measureText(run.text)
            val shift = script(run.script, text.size)
            top = minOf(top, paint.ascent() + shift)
            bottom = maxOf(bottom, paint.descent() + shift)
        }
        val baseline = text.y - (top + bottom) / 2f
        return Label(text, RectF(text.x - width / 2f, baseline + top, text.x + width / 2f, baseline + bottom))
    }

    /**
     * Canvas y grows downward, so sub moves text down by 0.23 of the size and sup moves it up by
     * 0.43. At size 26 these shifts are +5.98 and −11.18.
     */
    private fun script(script: String, size: Float) = when (script) {
        "sub" -> size * 0.23f
        "sup" -> -size * 0.43f
        else -> 0f
    }

    /**
     * One Paint is reused throughout, so style and pathEffect are reset for each segment and each
     * label.
     */
    fun draw(canvas: Canvas, drawing: Drawing) {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            strokeWidth = 2.2f
        }
        for (segment in drawing.segments) {
            paint.style = Paint.Style.STROKE
            paint.pathEffect = null
            val dx = segment.x2 - segment.x
            val dy = segment.y2 - segment.y
            // Segments produced by prepare are at least 12 long, so these divisions are defined.
            val length = hypot(dx.toDouble(), dy.toDouble()).toFloat()
            // (nx, ny) is the unit normal, which the bond styles use to offset lines to either
            // side.
            val nx = -dy / length
            val ny = dx / length
            when (segment.bond.style) {
                "wedge" -> {
                    // The filled triangle has its point at the from end and a base 12 wide at the
                    // to end.
                    paint.style = Paint.Style.FILL
                    canvas.drawPath(Path().apply {
                        moveTo(segment.x, segment.y)
                        lineTo(segment.x2 + nx * 6f, segment.y2 + ny * 6f)
                        lineTo(segment.x2 - nx * 6f, segment.y2 - ny * 6f)
                        close()
                    }, paint)
                    continue
                }

                "hashed" -> {
                    // Eight cross strokes sit at 1/8 through 8/8 of the length, and their
                    // half-width grows from 0.75 to 6. No stroke is drawn at the start point.
                    repeat(8) { index ->
                        val amount = (index + 1) / 8f
                        val x = segment.x + dx * amount
                        val y = segment.y + dy * amount
                        val width = 6f * amount
                        canvas.drawLine(x - nx * width, y - ny * width, x + nx * width, y + ny * width, paint)
                    }
                    continue
                }

                "aromatic" -> {
                    fun offset(value: Float) {
                        canvas.drawLine(segment.x + nx * value, segment.y + ny * value, segment.x2 + nx * value, segment.y2 + ny * value, paint)
                    }
                    // The line on the −3 side is solid, and the line on the +3 side is dashed with
                    // 5 on and 4 off.
                    offset(-3f)
                    paint.pathEffect = DashPathEffect(floatArrayOf(5f, 4f), 0f)
                    offset(3f)
                    paint.pathEffect = null
                    continue
                }

                "crossed" -> {
                    val ox = nx * 3.5f
                    val oy = ny * 3.5f
                    // The two lines swap sides along the bond and cross in the middle, making an X
                    // that is 7 wide.
                    canvas.drawLine(segment.x + ox, segment.y + oy, segment.x2 - ox, segment.y2 - oy, paint)
                    canvas.drawLine(segment.x - ox, segment.y - oy, segment.x2 + ox, segment.y2 + oy, paint)
                    continue
                }
            }
            // Only plain bonds reach this point, since every styled branch above ends with
            // continue.
            fun offset(value: Float) {
                canvas.drawLine(segment.x + nx * value, segment.y + ny * value, segment.x2 + nx * value, segment.y2 + ny * value, paint)
            }
            // Double bonds use offsets of ±3.5, triple bonds use −6, 0 and 6, and order 1 draws a
            // single centre line.
            when (segment.bond.order) {
                2 -> {
                    offset(-3.5f)
                    offset(3.5f)
                }

                3 -> {
                    offset(-6f)
                    offset(0f)
                    offset(6f)
                }

                else -> offset(0f)
            }
        }
        for (atom in drawing.labels) {
            paint.style = Paint.Style.FILL
            paint.pathEffect = null
            var x = atom.box.left
            // first() cannot fail for prepared labels, because formulas need at least one run and
            // atom labels always include the element run.
            val first = atom.text.runs.first()
            paint.textSize = atom.text.size * if (first.script == "normal") 1f else 0.65f
            var top = paint.ascent() + script(first.script, atom.text.size)
            for (run in atom.text.runs.drop(1)) {
                paint.textSize = atom.text.size * if (run.script == "normal") 1f else 0.65f
                top = minOf(top, paint.ascent() + script(run.script, atom.text.size))
            }
            // layout set box.top to baseline plus top, so subtracting the same top recovers
            // layout's baseline.
            val baseline = atom.box.top - top
            for (run in atom.text.runs) {
                paint.textSize = atom.text.size * if (run.script == "normal") 1f else 0.65f
                // Each run is drawn on its own shifted baseline, and x advances by that run's
                // width at its own size, matching layout's width sum.
                canvas.drawText(run.text, x, baseline + script(run.script, atom.text.size), paint)
                x += paint.measureText(run.text)
            }
        }
    }
}
