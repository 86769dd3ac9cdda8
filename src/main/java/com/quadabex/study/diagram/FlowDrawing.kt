/*
 * Turns a JSON diagram description into something ready to draw. Node labels are wrapped first,
 * and their line counts set node heights. FlowLayout then places the nodes and FlowRouting routes
 * the edges. Edge labels are wrapped and placed last, and the paint's text size is reset between
 * these phases.
 */
package com.quadabex.study.diagram

import android.graphics.Paint
import org.json.JSONObject

object FlowDrawing {
    data class Label(val box: FlowLayout.Box, val lines: List<String>)
    data class Drawing(
        val layout: FlowLayout.Layout,
        val routes: List<FlowRouting.Route>,
        val nodes: Map<String, List<String>>,
        val labels: List<Label?>,
    )

    fun prepare(data: JSONObject): Drawing {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        val nodesArray = data.getJSONArray("nodes")
        val edgesArray = data.getJSONArray("edges")
        /**
         * Any direction other than "LR", including a missing one, lays out top to bottom.
         */
        val leftToRight = data.optString("direction", "TB") == "LR"

        paint.textSize = 20f
        val textNodes = linkedMapOf<String, List<String>>()
        for (index in 0 until nodesArray.length()) {
            val item = nodesArray.getJSONObject(index)
            textNodes[item.getString("id")] = wrapText(paint, item.getString("label"), 200f)
        }

        val edges = List(edgesArray.length()) { index ->
            val item = edgesArray.getJSONObject(index)
            item.getString("from") to item.getString("to")
        }
        /**
         * Each line adds 23 to a base of 24, with a floor of 80, so three lines give 93 and two
         * lines rise to 80.
         */
        val heights = textNodes.mapValues { (_, lines) -> maxOf(80f, 24f + lines.size * 23f) }
        val layout = FlowLayout.layout(textNodes.keys.toList(), edges, leftToRight, heights)
        val routes = FlowRouting.route(layout, edges, leftToRight)

        val labelBoxes = mutableListOf<FlowLayout.Box>()
        paint.textSize = 14f
        /**
         * Labels stay index-aligned with edges and routes, and an edge with a missing or empty
         * label yields null.
         */
        val labels = List(edgesArray.length()) { index ->
            val text = edgesArray.getJSONObject(index).optString("label")
            val lines = wrapText(paint, text, 110f)
            if (lines.isEmpty()) return@List null
            val width = lines.maxOf(paint::measureText)
            // Each placed box joins the list passed to later labelBox calls, and a null result
            // aborts the whole drawing.
            val box = FlowRouting.labelBox(layout, routes[index], width + 8f, lines.size * 17f + 8f, labelBoxes)
                ?: throw IllegalArgumentException("流程图标签过密，请拆分为多张图")
            labelBoxes += box
            Label(box, lines)
        }
        return Drawing(layout, routes, textNodes, labels)
    }

    private fun wrapText(paint: Paint, text: String, maxWidth: Float): List<String> =
        buildList {
            for (paragraph in text.split('\n')) {
                var current = ""
                for (char in paragraph) {
                    // Wrapping is greedy per character, and each line keeps at least one character
                    // even if that character is too wide. Empty paragraphs produce no line.
                    if (current.isNotEmpty() && paint.measureText("$current$char") > maxWidth) {
                        add(current)
                        current = ""
                    }
                    current += char
                }
                if (current.isNotEmpty()) add(current)
            }
        }
}
