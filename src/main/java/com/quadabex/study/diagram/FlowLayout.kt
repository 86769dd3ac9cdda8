/*
 * Assigns each node a layer by its longest path from the sources. It stacks the layers as rows or
 * columns and returns the boxes with the canvas size.
 */
package com.quadabex.study.diagram

import java.util.ArrayDeque

object FlowLayout {
    data class Box(val x: Float, val y: Float, val width: Float, val height: Float)
    data class Layout(val boxes: Map<String, Box>, val width: Float, val height: Float)

    /** Longest-path layering for a DAG. Nodes not reached because of cycles each get their own layer after the rest. */
    fun layout(
        ids: List<String>,
        edges: List<Pair<String, String>>,
        leftToRight: Boolean,
        heights: Map<String, Float> = emptyMap(),
    ): Layout {
        /**
         * Self-loops are left out of in-degrees, so a node that points only at itself can still be
         * a source.
         */
        val inDegree = ids.associateWith { id -> edges.count { it.second == id && it.first != id } }.toMutableMap()
        val levels = ids.associateWith { 0 }.toMutableMap()
        val ready = ArrayDeque(ids.filter { inDegree[it] == 0 })
        val ordered = linkedSetOf<String>()
        while (ready.isNotEmpty()) {
            val id = ready.removeFirst()
            // Skips an id already placed, such as one listed twice in ids.
            if (!ordered.add(id)) continue
            for ((source, target) in edges) {
                if (source != id || target == id) continue
                // With a→b, b→c and a→c, c ends at level 2, not 1.
                levels[target] = maxOf(levels.getValue(target), levels.getValue(id) + 1)
                inDegree[target] = inDegree.getValue(target) - 1
                if (inDegree[target] == 0) ready += target
            }
        }
        var nextLevel = (ordered.map(levels::getValue).maxOrNull() ?: -1) + 1
        /**
         * Each unplaced node gets its own new level, so three leftover nodes after a highest level
         * of 2 land on levels 3, 4 and 5.
         */
        ids.filter { it !in ordered }.forEach { cycleId -> levels[cycleId] = nextLevel++ }

        val columns = ids.groupBy { levels.getValue(it) }.toSortedMap()
        val boxes = linkedMapOf<String, Box>()
        var cross = 30f
        for ((_, columnIds) in columns) {
            var along = if (leftToRight) 30f else 150f
            for (id in columnIds) {
                val height = (heights[id] ?: 80f).coerceAtLeast(80f)
                // Top to bottom, a layer is a row with boxes every 360 along x from 150. Left to
                // right, a layer is a column shifted 120 right, with boxes stacked by height plus
                // 140.
                boxes[id] = if (leftToRight) Box(120f + cross, along, 220f, height) else Box(along, cross, 220f, height)
                along += if (leftToRight) height + 140f else 360f
            }
            // A row advances by its tallest box plus 140.
            cross += if (leftToRight) 360f else (columnIds.maxOf { boxes.getValue(it).height } + 140f)
        }
        return Layout(boxes, boxes.values.maxOf { it.x + it.width } + 150f, boxes.values.maxOf { it.y + it.height } + 30f)
    }
}
