/*
 * Describes one search tool to the model, checks the tool calls that a model message requests, and
 * runs them. parse yields AiToolCall values. execute turns each of these into a tool-role
 * AiMessage carrying either results or an error object, tied to the same call id.
 */
package com.quadabex.study.ai

import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import org.json.JSONArray
import org.json.JSONObject

// Executes model-requested read-only retrieval over permitted wrong questions.
object StudyTools {
    const val NAME = "search_wrong_questions"

    /**
     * The schema allows a single required string field, query, and no other properties. execute
     * reads exactly that field.
     */
    fun definitions() = JSONArray().put(
        JSONObject().put("type", "function").put(
            "function",
            JSONObject()
                .put("name", NAME)
                .put("description", "按知识点或题意检索本地错题。新题目需用户确认后才返回；用户可拒绝。")
                .put(
                    "parameters",
                    JSONObject()
                        .put("type", "object")
                        .put("properties", JSONObject().put("query", JSONObject().put("type", "string")))
                        .put("required", JSONArray().put("query"))
                        .put("additionalProperties", false),
                ),
        )
    )

    fun parse(message: JSONObject): List<AiToolCall> {
        val calls = message.optJSONArray("tool_calls") ?: return emptyList()
        // The same four-call and 4,000-character limits as the stream apply. This path also
        // requires non-blank ids that are unique across the list, and any failure throws.
        require(calls.length() <= 4) { "Too many tool calls" }
        return List(calls.length()) { index ->
            val item = calls.getJSONObject(index)
            val function = item.getJSONObject("function")
            require(item.getString("type") == "function")
            AiToolCall(item.getString("id"), function.getString("name"), function.getString("arguments"))
                .also { require(it.id.isNotBlank() && it.id.length <= 200 && it.arguments.length <= 4000) }
        }.also { require(it.map(AiToolCall::id).distinct().size == it.size) }
    }

    suspend fun execute(
        call: AiToolCall,
        search: suspend (String) -> List<String>,
    ) = AiMessage(
        "tool",
        try {
            // The catch below rethrows cancellation, so a cancelled coroutine propagates instead
            // of turning into an error result.
            currentCoroutineContext().ensureActive()
            require(call.name == NAME)
            // Malformed argument JSON or a missing query throws a JSONException, which the generic
            // catch turns into the error payload.
            val query = JSONObject(call.arguments).getString("query").trim()
            // The length is checked after trimming, so surrounding spaces do not count toward the
            // limit of 500.
            require(query.isNotBlank() && query.length <= 500)
            val results = search(query)
            // This second check stops a cancellation during the search from being reported as
            // results.
            currentCoroutineContext().ensureActive()
            // Output is capped at five results of 4,000 characters each. For example, seven
            // results of 6,000 characters become five of 4,000.
            JSONObject()
                .put("results", JSONArray(results.take(5).map { it.take(4_000) }))
                .put("scope", "仅本轮用户已确认发送的题目；空结果可能是未找到、未批准或题目已变更，不能据此推断本地题库")
                .toString()
        } catch (error: CancellationException) {
            throw error
        } catch (ignored: Exception) {
            // Any other failure, such as a wrong name or a failing search, returns this error
            // object instead of throwing, so the call id still gets a reply.
            JSONObject().put("error", "工具不可用或参数无效，请使用已提供的题目和手动检索").toString()
        },
        toolCallId = call.id,
    )
}
