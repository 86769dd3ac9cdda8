/*
 * Collects the tool_calls entries of each streamed delta through accept, keyed by index, and
 * calls() then joins them into one message-shaped object for StudyTools.parse to check. Every
 * delta should pass through accept before calls() is read.
 */
package com.quadabex.study.ai

import org.json.JSONArray
import org.json.JSONObject

// Accumulates streamed tool-call argument fragments by their provider index
// before any fragment is parsed. Ids and names may be split across fragments.
class StudyToolStream {
    private data class Parts(
        val id: StringBuilder = StringBuilder(),
        val name: StringBuilder = StringBuilder(),
        val arguments: StringBuilder = StringBuilder(),
    )

    /**
     * Kept sorted so calls() emits the calls in ascending index order.
     */
    private val parts = sortedMapOf<Int, Parts>()

    fun accept(delta: JSONObject) {
        val calls = delta.optJSONArray("tool_calls") ?: return
        /**
         * More than four entries per delta, or an index outside 0 to 3, throws
         * IllegalArgumentException and ends the stream.
         */
        require(calls.length() <= 4)
        repeat(calls.length()) { position ->
            val item = calls.getJSONObject(position)
            val index = item.getInt("index")
            require(index in 0 until 4)
            require(!item.has("type") || item.getString("type") == "function")
            val target = parts.getOrPut(index) { Parts() }
            if (item.has("id")) target.id.append(item.getString("id"))
            val function = item.optJSONObject("function")
            if (function != null) {
                if (function.has("name")) target.name.append(function.getString("name"))
                if (function.has("arguments")) target.arguments.append(function.getString("arguments"))
            }
            // Checked on the running totals after appending, so many small fragments still cannot
            // pass the limits.
            require(target.id.length <= 200 && target.name.length <= 100 &&
                target.arguments.length <= 4000)
        }
    }

    fun calls(): List<AiToolCall> {
        // Indexes must run from zero without gaps. Keys {0, 1} pass, but {0, 2} fails against [0,
        // 1]. An empty map passes, and parse then returns an empty list.
        require(parts.keys.toList() == parts.keys.indices.toList())
        return StudyTools.parse(
            JSONObject().put(
                "tool_calls",
                JSONArray(parts.values.map { call ->
                    AiToolCall(call.id.toString(), call.name.toString(), call.arguments.toString()).json()
                }),
            )
        )
    }
}
