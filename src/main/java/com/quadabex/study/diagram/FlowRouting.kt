/*
 * Computes orthogonal connector paths between laid-out diagram boxes and finds free spots for edge
 * labels along them. route builds one grid from lines around every box and keeps only grid
 * segments that stay clear of each box plus a margin. It then runs a direction-aware Dijkstra
 * search per edge, from an escape point beside the source port to one beside the target port.
 * Segments used by earlier edges in the same call cost more, so edge order affects later paths.
 * labelBox takes a finished Route plus the boxes already placed and returns the first candidate
 * rectangle that fits.
 */
package com.quadabex.study.diagram

import java.util.PriorityQueue
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/** 正交节点障碍走线：水平/垂直网格 + Dijkstra，优先绕节点边缘和走廊，避免穿框和大面积重叠。 */
object FlowRouting {
    data class Point(val x: Float, val y: Float)
    data class Route(val points: List<Point>)

    /**
     * Grid neighbor; direction is 1 for a horizontal step and 2 for a vertical one, matching the
     * search state encoding in route.
     */
    private data class Link(val target: Int, val length: Float, val direction: Int)
    /**
     * Queue entry; an entry whose cost no longer matches the best known cost for its state is
     * stale and skipped.
     */
    private data class Pending(val state: Int, val cost: Float)

    /**
     * Tries longer segments first and, on each, the midpoint, the quarters and then near the ends.
     * Vertical segments put the label right and then left of the line, horizontal ones above and
     * then below, 4 units off. A candidate must lie inside the layout and clear every node box,
     * and the first one also clear of occupied wins; null when none fits.
     */
    fun labelBox(
        layout: FlowLayout.Layout,
        route: Route,
        width: Float,
        height: Float,
        occupied: List<FlowLayout.Box>,
    ): FlowLayout.Box? {
        fun FlowLayout.Box.overlaps(box: FlowLayout.Box): Boolean {
            // Widens the test by this gap, so boxes closer than 4 units also count as overlapping.
            val spacing = 4f
            return x < box.x + box.width + spacing && x + this.width + spacing > box.x &&
                y < box.y + box.height + spacing && y + this.height + spacing > box.y
        }
        return route.points.zipWithNext()
            .sortedByDescending { (a, b) -> abs(a.x - b.x) + abs(a.y - b.y) }
            .flatMap { (a, b) ->
                listOf(0.5f, 0.25f, 0.75f, 0.1f, 0.9f).flatMap { t ->
                    val x = a.x + (b.x - a.x) * t
                    val y = a.y + (b.y - a.y) * t
                    if (a.x == b.x) listOf(
                        FlowLayout.Box(x + 4f, y - height / 2, width, height),
                        FlowLayout.Box(x - width - 4f, y - height / 2, width, height),
                    ) else listOf(
                        FlowLayout.Box(x - width / 2, y - height - 4f, width, height),
                        FlowLayout.Box(x - width / 2, y + 4f, width, height),
                    )
                }
            }
            .filter { box ->
                box.x >= 0 && box.y >= 0 && box.x + width <= layout.width && box.y + height <= layout.height &&
                    layout.boxes.values.none { box.overlaps(it) }
            }
            .firstOrNull { box -> occupied.none { box.overlaps(it) } }
    }

    fun route(layout: FlowLayout.Layout, edges: List<Pair<String, String>>, leftToRight: Boolean): List<Route> {
        val boxes = layout.boxes.values.toList()
        // Candidate vertical lines are the layout sides inset by 5, plus each box's left side
        // minus 20, its center and its right side plus 20; distinct keeps binarySearch in index
        // unambiguous.
        val xs = (listOf(5f, layout.width - 5f) + boxes.flatMap { listOf(it.x - 20f, it.x + it.width / 2, it.x + it.width + 20f) }).distinct().sorted()
        val ys = (listOf(5f, layout.height - 5f) + boxes.flatMap { listOf(it.y - 20f, it.y + it.height / 2, it.y + it.height + 20f) }).distinct().sorted()
        // Grid node i is at column i % xs.size and row i / xs.size; e.g. with 4 columns, node 9 is
        // column 1, row 2.
        fun point(i: Int) = Point(xs[i % xs.size], ys[i / xs.size])
        // Ports and escape points always lie exactly on grid lines.
        fun index(value: Point): Int {
            val xi = xs.binarySearch(value.x)
            val yi = ys.binarySearch(value.y)
            require(xi >= 0 && yi >= 0)
            return yi * xs.size + xi
        }
        // A segment is blocked when it runs strictly inside any box grown by 6 on each side, so a
        // segment lying on that margin line stays usable.
        fun clear(a: Point, b: Point): Boolean = boxes.none { box ->
            val left = box.x - 6; val right = box.x + box.width + 6
            val top = box.y - 6; val bottom = box.y + box.height + 6
            if (a.y == b.y) a.y > top && a.y < bottom && maxOf(a.x, b.x) > left && minOf(a.x, b.x) < right
            else a.x > left && a.x < right && maxOf(a.y, b.y) > top && minOf(a.y, b.y) < bottom
        }
        fun connect(
            ways: Array<MutableList<Link>>,
            from: Int,
            to: Int,
            direction: Int,
        ) {
            val a = point(from); val b = point(to)
            if (!clear(a, b)) return
            val length = abs(a.x - b.x) + abs(a.y - b.y)
            ways[from] += Link(to, length, direction)
            ways[to] += Link(from, length, direction)
        }
        // Only adjacent grid points are linked, so a long straight run is a chain of links.
        val ways = Array(xs.size * ys.size) { mutableListOf<Link>() }
        for (y in ys.indices) for (x in xs.indices) {
            val index = y * xs.size + x
            if (x + 1 < xs.size) connect(ways, index, index + 1, 1)
            if (y + 1 < ys.size) connect(ways, index, index + xs.size, 2)
        }
        // Counts how often earlier routes in this call used each undirected grid segment.
        val usage = mutableMapOf<Long, Int>()
        // Packs an unordered node pair into one key; e.g. with 100 nodes, (7, 3) and (3, 7) both
        // give 307.
        fun key(a: Int, b: Int): Long = min(a, b).toLong() * ways.size + max(a, b)
        return edges.map { (fromId, toId) ->
            val fromBox = layout.boxes.getValue(fromId)
            val toBox = layout.boxes.getValue(toId)
            val fromPort = if (leftToRight)
                Point(fromBox.x + fromBox.width, fromBox.y + fromBox.height / 2) else
                Point(fromBox.x + fromBox.width / 2, fromBox.y + fromBox.height)
            val toPort = if (leftToRight)
                Point(toBox.x, toBox.y + toBox.height / 2) else
                Point(toBox.x + toBox.width / 2, toBox.y)
            // Moves 20 units out from the port along the flow, which lands on the box's outer grid
            // line and its center line.
            val fromEscape = if (leftToRight) fromPort.copy(x = fromPort.x + 20f) else fromPort.copy(y = fromPort.y + 20f)
            val toEscape = if (leftToRight) toPort.copy(x = toPort.x - 20f) else toPort.copy(y = toPort.y - 20f)
            val start = index(fromEscape); val end = index(toEscape)
            // A search state is node * 3 + entry direction, where 0 marks the start with no
            // direction yet, so the turn cost can depend on how a node was reached.
            val costs = FloatArray(ways.size * 3) { Float.POSITIVE_INFINITY }
            val previous = IntArray(ways.size * 3) { -1 }
            val pending = PriorityQueue<Pending>(compareBy<Pending> { it.cost }.thenBy { it.state })
            costs[start * 3] = 0f; pending += Pending(start * 3, 0f)
            var finished = -1
            while (pending.isNotEmpty()) {
                val current = pending.remove()
                if (current.cost != costs[current.state]) continue
                val node = current.state / 3
                if (node == end) { finished = current.state; break }
                val enteredDirection = current.state % 3
                for (link in ways[node]) {
                    val nextState = link.target * 3 + link.direction
                    // A switch between horizontal and vertical adds 28; e.g. two paths of length
                    // 100 with one and three bends cost 128 and 184.
                    val turn = if (enteredDirection != 0 && enteredDirection != link.direction) 28f else 0f
                    // Each earlier route over this segment adds 40, which pushes later edges onto
                    // parallel grid lines.
                    val used = link.length + current.cost + turn + (usage[key(node, link.target)] ?: 0) * 40f
                    if (used < costs[nextState]) {
                        costs[nextState] = used; previous[nextState] = current.state
                        pending += Pending(nextState, used)
                    }
                }
            }
            // Fails when the end node cannot be reached through clear segments.
            check(finished >= 0) { "流程图连线无法避开节点" }
            val nodes = buildList {
                var state = finished
                while (state >= 0) { add(state / 3); state = previous[state] }
            }.reversed()
            // Runs after the path is final, so an edge never penalizes itself.
            for ((a, b) in nodes.zipWithNext()) usage[key(a, b)] = (usage[key(a, b)] ?: 0) + 1
            val compact = mutableListOf<Point>()
            // Adds the real ports at both ends. Repeated points are skipped, and a middle point is
            // dropped while it lines up with its neighbors in the same direction.
            for (value in listOf(fromPort) + nodes.map(::point) + toPort) {
                if (compact.lastOrNull() != value) {
                    while (compact.size >= 2) {
                        val before = compact[compact.lastIndex - 1]; val middle = compact.last()
                        val collinear = before.x == middle.x && middle.x == value.x || before.y == middle.y && middle.y == value.y
                        // The dot product of the two steps is negative on a reversal, so that
                        // turning point is kept.
                        val forward = (middle.x - before.x) * (value.x - middle.x) + (middle.y - before.y) * (value.y - middle.y) >= 0
                        if (!collinear || !forward) break
                        compact.removeAt(compact.lastIndex)
                    }
                    compact += value
                }
            }
            Route(compact)
        }
    }
}
