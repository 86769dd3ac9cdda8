/*
 * Validates JSON descriptions of scientific diagram symbols and draws them as vector shapes on an
 * Android Canvas. prepare checks the name against the known sets and checks size, rotation and
 * position against a 600×400 area, then returns a Symbol. draw takes that Symbol and a
 * caller-supplied color; the color is not stored in Symbol. Every shape is laid out in a 100-unit
 * box from -50 to 50 around the origin, and draw's canvas transform maps that box onto the
 * symbol's real center and size.
 */
package com.quadabex.study.diagram

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import org.json.JSONObject

/** 科学符号库：电学元件 + 生物结构 + 简单光学/力学。纯矢量绘制，随画布缩放不失真。*/
object ScientificSymbols {
    val electrical = setOf("resistor","capacitor","inductor","battery","source_dc","source_ac","diode","led",
        "switch_open","switch_closed","lamp","ammeter","voltmeter","ground")
    val biological = setOf("cell_animal","cell_plant","mitochondrion","chloroplast","neuron","bilayer")
    /**
     * Optical and mechanical symbols are accepted only through this set, since they belong to
     * neither named category.
     */
    val names = electrical + biological + setOf("convex_lens","concave_lens","plane_mirror","spring","pulley","block")

    data class Symbol(val name: String, val x: Float, val y: Float, val size: Float, val rotation: Int)

    /**
     * Each require throws IllegalArgumentException with the given message, so bad input stops
     * before a Symbol exists.
     */
    fun prepare(e: JSONObject): Symbol {
        val name = e.getString("symbol"); require(name in names) { "未知科学符号: $name" }
        val size = e.getDouble("size")
        // Biological symbols have a larger minimum because their internal detail is finer; for
        // example, cell_animal at size 100 is rejected, while resistor at size 100 passes.
        require(!size.isInfinite() && !size.isNaN() && size in (if (name in biological) 160.0 else 40.0)..360.0) { "科学符号尺寸超界；生物图至少160，其他至少40，最大360" }
        // The comparison uses exact doubles, so 45 or 90.5 fails; a missing rotation defaults to
        // 0.
        val rotation = e.optDouble("rotation", 0.0); require(rotation in listOf(0.0,90.0,180.0,270.0)) { "符号仅支持0/90/180/270度旋转" }
        val x = e.getDouble("x"); val y = e.getDouble("y")
        // The symbol's square must stay at least 3 units inside the 600×400 area: with size 100, x
        // must lie in 53..547 and y in 53..347.
        require(!x.isInfinite() && !x.isNaN() && !y.isInfinite() && !y.isNaN() && x-size/2>=3 && x+size/2<=597 && y-size/2>=3 && y+size/2<=397) { "科学符号超出画布" }
        // Color is only checked here; draw receives its color as a separate argument.
        require(e.optString("color", "black") in setOf("black","red","blue","green","gray"))
        return Symbol(name, x.toFloat(), y.toFloat(), size.toFloat(), rotation.toInt())
    }

    /**
     * Symbols drawn with the same color share nothing else, because a new Paint is built for each
     * call.
     */
    fun draw(c: Canvas, symbol: Symbol, color: Int = Color.BLACK) {
        // After scaling by size/100, the unit box -50..50 spans exactly size pixels, centered on
        // (x, y) and turned by the rotation in degrees.
        c.save(); c.translate(symbol.x, symbol.y); c.rotate(symbol.rotation.toFloat()); c.scale(symbol.size/100f, symbol.size/100f)
        // The stroke width is divided by the same scale, so lines always come out 2 pixels wide;
        // for size 200 it is 1 unit × 2 = 2 px.
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color; strokeWidth = 200f / symbol.size; style = Paint.Style.STROKE; strokeJoin = Paint.Join.ROUND }
        when (symbol.name) {
            "cell_animal" -> { drawOval(c,p,-47f,-34f,47f,34f); drawOval(c,p,-14f,-13f,12f,13f); drawCircle(c,p,-1f,0f,3f); drawOval(c,p,-35f,-7f,-21f,1f); drawLine(c,p,-33f,-3f,-23f,-3f); drawOval(c,p,20f,12f,34f,20f); drawLine(c,p,22f,16f,32f,16f); for (y in -21..-11 step 5) c.drawArc(17f,y.toFloat(),32f,y+5f,5f,170f,false,p) }
            "cell_plant" -> { c.drawRect(-47f,-40f,47f,40f,p); c.drawRect(-43f,-36f,43f,36f,p); c.drawRoundRect(RectF(-17f,-24f,34f,25f),5f,5f,p); drawOval(c,p,-36f,12f,-18f,30f); drawCircle(c,p,-27f,21f,2f); listOf(-28f to -24f,-30f to -3f,20f to 31f).forEach { (x,y) -> drawOval(c,p,x-8f,y-4f,x+8f,y+4f); drawLine(c,p,x-5f,y,x+5f,y) } }
            "mitochondrion" -> { drawOval(c,p,-47f,-28f,47f,28f); val path=Path().apply{moveTo(-39f,0f); quadTo(-39f,-21f,-29f,-20f); for(x in -28..28 step 14){lineTo(x.toFloat(),-18f);lineTo(x+2f,9f);quadTo(x+6f,15f,x+8f,5f);lineTo(x+10f,-18f)}; quadTo(43f,-14f,39f,9f); quadTo(32f,24f,0f,21f); quadTo(-39f,24f,-39f,0f); close()}; c.drawPath(path,p) }
            "chloroplast" -> { drawOval(c,p,-47f,-29f,47f,29f); drawOval(c,p,-43f,-25f,43f,25f); drawLine(c,p,-26f,0f,26f,0f); for(x in -26..26 step 26) for(y in -8..8 step 8) drawOval(c,p,x-9f,y-3f,x+9f,y+3f) }
            "neuron" -> { drawOval(c,p,-31f,-12f,-7f,12f); drawCircle(c,p,-19f,0f,4f); drawPoly(c,p,floatArrayOf(-30f,-3f,-40f,-14f,-47f,-14f)); drawPoly(c,p,floatArrayOf(-40f,-14f,-40f,-25f)); drawPoly(c,p,floatArrayOf(-29f,8f,-40f,18f,-47f,18f)); drawLine(c,p,-40f,18f,-40f,28f); drawPoly(c,p,floatArrayOf(-23f,-11f,-26f,-28f,-35f,-35f)); drawLine(c,p,-26f,-28f,-19f,-37f); drawPoly(c,p,floatArrayOf(-20f,12f,-20f,29f,-29f,36f)); drawLine(c,p,-20f,29f,-12f,36f); drawLine(c,p,-7f,0f,34f,0f); for(x in -3..21 step 12) c.drawRoundRect(RectF(x.toFloat(),-4f,x+8f,4f),2f,2f,p); drawPoly(c,p,floatArrayOf(34f,0f,41f,-18f,47f,-22f)); drawLine(c,p,41f,-18f,46f,-10f); drawPoly(c,p,floatArrayOf(34f,0f,41f,18f,47f,22f)); drawLine(c,p,41f,18f,46f,10f) }
            "resistor" -> { leads(c,p,-28f,28f); c.drawRect(-28f,-10f,28f,10f,p) }
            "capacitor" -> { leads(c,p,-7f,7f); drawLine(c,p,-7f,-23f,-7f,23f); drawLine(c,p,7f,-23f,7f,23f) }
            "inductor" -> { leads(c,p,-30f,30f); repeat(4){c.drawArc(-30f+it*15f,-12f,-15f+it*15f,12f,180f,180f,false,p)} }
            "battery" -> { leads(c,p,-9f,9f); drawLine(c,p,-9f,-25f,-9f,25f); drawLine(c,p,9f,-13f,9f,13f) }
            "diode", "led" -> {
                leads(c,p,-17f,17f); drawPoly(c,p,floatArrayOf(-17f,-18f,17f,0f,-17f,18f),true); drawLine(c,p,17f,-20f,17f,20f); if(symbol.name=="led"){drawArrow(c,p,4f,-24f,19f,-39f);drawArrow(c,p,22f,-19f,37f,-34f)}
            }
            "switch_open", "switch_closed" -> { leads(c,p,-24f,24f); drawCircle(c,p,-21f,0f,3f); drawCircle(c,p,21f,0f,3f); drawLine(c,p,-21f,0f,21f,if(symbol.name=="switch_open")-22f else 0f) }
            "lamp", "ammeter", "voltmeter", "source_dc", "source_ac" -> { leads(c,p,-25f,25f); drawCircle(c,p,0f,0f,25f); when(symbol.name){ "lamp"->{drawLine(c,p,-17f,-17f,17f,17f);drawLine(c,p,-17f,17f,17f,-17f)}; "source_dc"->{drawLine(c,p,-17f,0f,-3f,0f);drawLine(c,p,-10f,-7f,-10f,7f);drawLine(c,p,4f,0f,18f,0f)}; "source_ac"->{val a=Path().apply{moveTo(-18f,0f);cubicTo(-14f,-18f,-4f,-18f,0f,0f);cubicTo(4f,18f,14f,18f,18f,0f)};c.drawPath(a,p)}; else->{p.style=Paint.Style.FILL;p.textSize=28f;p.textAlign=Paint.Align.CENTER;c.drawText(if(symbol.name=="ammeter")"A" else "V",0f,-(p.ascent()+p.descent())/2,p);p.style=Paint.Style.STROKE}} }
            "ground" -> { drawPoly(c,p,floatArrayOf(-50f,0f,0f,0f,0f,15f)); drawLine(c,p,-22f,15f,22f,15f); drawLine(c,p,-14f,24f,14f,24f); drawLine(c,p,-6f,33f,6f,33f) }
            "convex_lens", "concave_lens" -> { val path=Path().apply { if(symbol.name=="convex_lens"){moveTo(0f,-45f);quadTo(32f,0f,0f,45f);quadTo(-32f,0f,0f,-45f)}else{moveTo(-16f,-45f);quadTo(8f,0f,-16f,45f);lineTo(16f,45f);quadTo(-8f,0f,16f,-45f)};close() }; c.drawPath(path,p) }
            "plane_mirror" -> { drawLine(c,p,0f,-45f,0f,45f); for(y in -35..45 step 10) drawLine(c,p,0f,y.toFloat(),10f,y-8f) }
            "spring" -> { leads(c,p,-32f,32f); val path=Path().apply { moveTo(-32f,0f);repeat(8){lineTo(-28f+it*8f,if(it%2==0)-10f else 10f)};lineTo(32f,0f) }; c.drawPath(path,p) }
            "pulley" -> { drawCircle(c,p,0f,0f,24f); drawCircle(c,p,0f,0f,3f); drawLine(c,p,0f,-24f,0f,-47f) }
            "block" -> c.drawRect(-40f,-25f,40f,25f,p)
            "bilayer" -> for(x in -40..40 step 16){ drawCircle(c,p,x.toFloat(),-17f,4f); drawCircle(c,p,x.toFloat(),17f,4f); drawLine(c,p,x-2f,-13f,x-3f,-1f); drawLine(c,p,x+2f,-13f,x+3f,-1f); drawLine(c,p,x-2f,13f,x-3f,1f); drawLine(c,p,x+2f,13f,x+3f,1f) }
        }
        // Restoring the state pairs with the save, so the caller's canvas transform is unchanged
        // afterwards.
        c.restore()
    }

    private fun drawLine(c: Canvas,p: Paint,x1:Float,y1:Float,x2:Float,y2:Float)=c.drawLine(x1,y1,x2,y2,p)
    /**
     * The array holds flat x,y pairs: the first pair is the start point and each following pair
     * adds a segment.
     */
    private fun drawPoly(c: Canvas,p: Paint,a: FloatArray,closed:Boolean=false)=c.drawPath(Path().apply{moveTo(a[0],a[1]);for(i in 2 until a.size step 2)lineTo(a[i],a[i+1]);if(closed)close()},p)
    private fun drawCircle(c: Canvas,p: Paint,x:Float,y:Float,r:Float)=c.drawCircle(x,y,r,p)
    private fun drawOval(c: Canvas,p: Paint,l:Float,t:Float,r:Float,b:Float)=c.drawOval(l,t,r,b,p)
    /**
     * The wires run from the box edges at x = ±50 to the component body, so symbols placed side by
     * side can meet at their ends.
     */
    private fun leads(c: Canvas,p: Paint,a:Float,b:Float){drawLine(c,p,-50f,0f,a,0f);drawLine(c,p,b,0f,50f,0f)}
    /**
     * The arrowhead sides reach back 7 units along the shaft and 3 units to each side. For
     * (4,-24)→(19,-39), the unit vector is about (0.707, -0.707), so one barb ends near (16.2,
     * -31.9).
     */
    private fun drawArrow(c: Canvas,p: Paint,x1:Float,y1:Float,x2:Float,y2:Float){drawLine(c,p,x1,y1,x2,y2);val dx=x2-x1;val dy=y2-y1;val len=Math.hypot(dx.toDouble(),dy.toDouble()).toFloat();val al=7f;val w=3f;val ux=dx/len;val uy=dy/len;drawLine(c,p,x2,y2,x2-ux*al-uy*w,y2-uy*al+ux*w);drawLine(c,p,x2,y2,x2-ux*al+uy*w,y2-uy*al-ux*w)}
}
