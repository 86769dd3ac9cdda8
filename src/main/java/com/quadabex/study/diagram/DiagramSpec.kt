/*
 * Parses a JSON array of at most six diagram descriptions, checks each item against per-kind
 * structural and range limits, and wraps it in a DiagramSpec. parse checks size, count, version,
 * kind and alt text, then calls validate. It then reads the lazy drawing property that matches the
 * kind, so FlowDrawing, PlotDrawing or ChemistryDrawing preparation runs during parsing and its
 * result is cached for later drawing. Any failed require throws IllegalArgumentException, and a
 * missing or mistyped field throws from org.json, so one bad item rejects the whole array.
 */
package com.quadabex.study.diagram

import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

// 题图规格：受约束的结构化题图（scene/oblique/plot/table/flowchart/chemistry/smiles），解析时在本地完成校验。
data class DiagramSpec(val kind: String, val alt: String, val data: JSONObject) {
  /**
   * Maps each entity index whose type is "symbol" to its prepared form, keyed by position in the
   * entities array. For example, entities [line, symbol, text, symbol] give keys 1 and 3. Any
   * other kind gets an empty map.
   */
  internal val sceneSymbols: Map<Int, ScientificSymbols.Symbol> by lazy {
    if (kind != "scene") return@lazy emptyMap<Int, ScientificSymbols.Symbol>()
    val entities = data.getJSONArray("entities")
    (0 until entities.length()).filter { entities.getJSONObject(it).getString("type") == "symbol" }
      .associateWith { ScientificSymbols.prepare(entities.getJSONObject(it)) }
  }
  /**
   * Like the other drawing properties, this is computed at most once per instance; parse reads it
   * for flowcharts so the preparation cost and any exception happen at parse time.
   */
  internal val flowDrawing: FlowDrawing.Drawing? by lazy {
    if (kind == "flowchart") FlowDrawing.prepare(data) else null
  }
  internal val plotDrawing: PlotDrawing.Drawing? by lazy {
    if (kind == "plot") PlotDrawing.prepare(data) else null
  }
  /**
   * The chemistry-format expansion of a smiles item is produced only inside this property and is
   * never written back into data.
   */
  internal val chemistryDrawing: ChemistryDrawing.Drawing? by lazy {
    when (kind) {
      "chemistry" -> ChemistryDrawing.prepare(data)
      // smiles 先经 SmilesDrawing.explicit 展开为 chemistry 格式再绘制；data 保持原样。
      "smiles" -> ChemistryDrawing.prepare(SmilesDrawing.explicit(data))
      else -> null
    }
  }

  companion object {
    val kinds = setOf("scene", "oblique", "plot", "table", "flowchart", "chemistry", "smiles")

    // 生成分支入口：与 parse 使用相同的校验。
    fun parseForGeneration(raw: String): List<DiagramSpec> = parse(raw)

    // 解析并校验题图 JSON 数组（最多 6 张），校验完全在本地执行。
    fun parse(raw: String): List<DiagramSpec> {
      // Blank input yields no diagrams rather than an error.
      if (raw.isBlank()) return emptyList()
      // The character limit is checked before JSON parsing, which bounds the work JSONArray has to
      // do.
      require(raw.length <= 180_000) { "题图数据过大" }
      val array = JSONArray(raw)
      require(array.length() <= 6) { "题图不能超过6张" }
      return (0 until array.length()).map { index ->
        val item = array.getJSONObject(index)
        // getInt throws if version is absent, and any value other than exactly 1 is rejected.
        require(item.getInt("version") == 1)
        val kind = item.getString("kind")
        require(kind in kinds) { "不支持的题图类型" }
        val alt = item.getString("alt")
        require(alt.isNotBlank() && alt.length <= 1000)
        validate(kind, item)
        // The also block reads the lazy properties only for their side effect of preparing and
        // caching the drawing.
        DiagramSpec(kind, alt, item).also {
          if (kind == "flowchart") it.flowDrawing
          if (kind == "plot") it.plotDrawing
          if (kind == "chemistry" || kind == "smiles") it.chemistryDrawing
        }
      }
    }

    /**
     * Only oblique, flowchart, smiles, table and scene have checks here; plot and chemistry items
     * rely on the preparation forced in parse.
     */
    private fun validate(kind: String, o: JSONObject) {
      when (kind) {
        "oblique" -> {
          val vertices = o.getJSONArray("vertices")
          require(vertices.length() in 2..100)
          repeat(vertices.length()) { i ->
            val v = vertices.getJSONObject(i)
            listOf("x", "y", "z").forEach {
              val value = v.getDouble(it)
              // Each vertex coordinate must be finite and within ±1000 on every axis.
              require(!value.isInfinite() && !value.isNaN() && abs(value) <= 1000)
            }
            require(v.optString("label").length <= 12) { "顶点标签不能超过12字" }
          }
          val edges = o.getJSONArray("edges")
          require(edges.length() in 1..300)
          repeat(edges.length()) {
            val edge = edges.getJSONObject(it)
            val vertexCount = vertices.length()
            // Edges refer to vertices by zero-based index, so with 4 vertices both a and b must be
            // in 0..3. An edge with a equal to b passes.
            require(edge.getInt("a") in 0 until vertexCount && edge.getInt("b") in 0 until vertexCount)
          }
        }
        "flowchart" -> {
          // A missing direction defaults to TB and passes; any other value is rejected.
          require(o.optString("direction", "TB") in setOf("LR", "TB"))
          val nodes = o.getJSONArray("nodes")
          val edges = o.getJSONArray("edges")
          require(nodes.length() in 1..80 && edges.length() <= 150)
          val ids = (0 until nodes.length()).map {
            val node = nodes.getJSONObject(it)
            require(node.getString("label").length in 1..120)
            // 节点 id 须为合法标识且不得重复；校验失败时不回显原文。
            val id = node.getString("id")
            // The id must start with a letter and be 1 to 31 characters long in total.
            require(Regex("[A-Za-z][A-Za-z0-9_]{0,30}").matches(id))
            id
          }.toSet()
          // Repeated ids collapse in the set, so a size mismatch reveals a duplicate. For example,
          // nodes A, B, A give a set of 2 against 3 nodes.
          require(ids.size == nodes.length())
          repeat(edges.length()) {
            val edge = edges.getJSONObject(it)
            require(edge.getString("from") in ids && edge.getString("to") in ids)
            require(edge.optString("label").length <= 80)
          }
        }
        "smiles" -> {
          require(o.getString("smiles").length in 1..400)
        }
        "table" -> {
          val rows = o.getJSONArray("rows")
          require(rows.length() in 1..50)
          // The first row fixes the column count. Every row, the first included, must have 1 to 12
          // cells and exactly that count.
          val columns = rows.getJSONArray(0).length()
          repeat(rows.length()) {
            val row = rows.getJSONArray(it)
            require(row.length() in 1..12 && row.length() == columns) { "表格各行列数须相同" }
            repeat(row.length()) { j -> require(row.getString(j).length <= 300) }
          }
        }
        "scene" -> {
          val entities = o.getJSONArray("entities")
          require(entities.length() in 1..500)
          repeat(entities.length()) {
            val e = entities.getJSONObject(it)
            val type = e.getString("type")
            require(type in setOf("line", "arrow", "circle", "ellipse", "rect", "polygon", "polyline", "text", "symbol"))
            if (type == "symbol") {
              // Symbols are checked only by ScientificSymbols.prepare and skip every geometric
              // check below.
              ScientificSymbols.prepare(e)
              return@repeat
            }
            fun has(name: String) = e.has(name)
            when (type) {
              "line", "arrow" -> {
                require(has("x") && has("y") && has("x2") && has("y2")) { "图元缺少坐标或尺寸" }
              }
              "circle" -> require(has("x") && has("y") && has("r")) { "图元缺少坐标或尺寸" }
              "ellipse" -> require(has("x") && has("y") && has("rx") && has("ry")) { "图元缺少坐标或尺寸" }
              "rect" -> require(has("x") && has("y") && has("w") && has("h")) { "图元缺少坐标或尺寸" }
              "text" -> {
                require(has("x") && has("y")) { "图元缺少坐标或尺寸" }
                require(e.getString("text").isNotBlank())
              }
              "polygon", "polyline" -> {
                require(has("points"))
              }
            }
            // 显式给出的半径/尺寸必须为正。
            listOf("r", "rx", "ry", "w", "h").filter { has(it) }.forEach {
              require(e.getDouble(it) > 0) { "图元尺寸必须为正" }
            }
            require(e.optString("text").length <= 200)
            listOf("x", "y", "x2", "y2", "r", "rx", "ry", "w", "h").forEach { key ->
              if (e.has(key)) {
                val value = e.getDouble(key)
                require(!value.isInfinite() && !value.isNaN() && abs(value) <= 10000)
              }
            }
            // 图元须整体留在 600×400 画布内：circle/ellipse 以中心±半轴校验，
            // line/arrow 校验终点 x2/y2，rect 校验 x+w/y+h。
            fun validateInside(px: Double, py: Double) {
              require(px in 0.0..600.0 && py in 0.0..400.0) { "图元超出600×400画布，请修正坐标" }
            }
            // Polygons and polylines have no x/y anchor and are checked point by point further
            // down. A circle at x=50, y=50 with r=60 fails because x−r is −10. A rect at x=500
            // with w=150 fails because 500+150 is 650, past 600.
            if (type !in setOf("polygon", "polyline")) {
              val ax = e.getDouble("x")
              val ay = e.getDouble("y")
              validateInside(ax, ay)
              when (type) {
                "circle" -> {
                  val r = e.getDouble("r")
                  validateInside(ax - r, ay - r); validateInside(ax + r, ay + r)
                }
                "ellipse" -> {
                  val rx = e.getDouble("rx"); val ry = e.getDouble("ry")
                  validateInside(ax - rx, ay - ry); validateInside(ax + rx, ay + ry)
                }
                "line", "arrow" ->
                  validateInside(e.getDouble("x2"), e.getDouble("y2"))
                "rect" ->
                  validateInside(ax + e.getDouble("w"), ay + e.getDouble("h"))
                // text 无尺寸字段：锚点须满足 x≤560 且 20≤y≤360，为文字留出画布边距。
                "text" ->
                  require(ax <= 560.0 && ay in 20.0..360.0) { "文字需要保留画布边距" }
              }
            }
            // A points array is checked on any entity that carries one. Polygons need 3 to 500
            // points and every other type needs 2 to 500. Each point must be a finite [x, y] pair
            // that lies inside the canvas.
            e.optJSONArray("points")?.let { points ->
              require(points.length() in (if (type == "polygon") 3 else 2)..500)
              repeat(points.length()) { j ->
                require(points.getJSONArray(j).length() == 2)
                repeat(2) { k ->
                  val value = points.getJSONArray(j).getDouble(k)
                  require(!value.isInfinite() && !value.isNaN() && abs(value) <= 10000)
                }
                validateInside(points.getJSONArray(j).getDouble(0), points.getJSONArray(j).getDouble(1))
              }
            }
          }
        }
      }
    }
  }
}
