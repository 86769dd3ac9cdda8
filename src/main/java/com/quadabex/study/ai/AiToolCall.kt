/*
 * Holds one tool call and serializes it as a function-type JSON object with nested name and
 * arguments.
 */
package com.quadabex.study.ai

import org.json.JSONObject

data class AiToolCall(
    val id: String,
    val name: String,
    val arguments: String
) {
    fun json(): JSONObject =
        JSONObject()
            .put("id", id)
            .put("type", "function")
            .put("function", JSONObject().put("name", name).put("arguments", arguments))
}
