/*
 * Stand-in for the AI providers' HTTP APIs (OpenAI-compatible chat completions, also used for
 * Ollama; Anthropic messages; Gemini generateContent), which can't be had here. It is no model:
 * a small local HTTP server on 127.0.0.1 that speaks exactly what ai/AiClient.kt sends and reads.
 *
 * - Chat: POST .../chat/completions (openai/ollama), .../v1/messages (anthropic),
 *   .../v1beta/models/<model>:generateContent (gemini). A request with "stream":true gets an SSE
 *   stream (openai: choices[0].delta chunks, a finish_reason chunk with usage, then [DONE];
 *   anthropic: message_start, content_block_delta text_delta, message_delta stop_reason,
 *   message_stop), every event ending with a blank line; otherwise one plain JSON reply.
 * - Optional `hold` latch: a stream waits after its first text delta until released or the client leaves.
 * - The text of each chat reply is the next entry of `replies`, in order; with none left it is the
 *   last user message of the request.
 * - Tool call: a reply of the form `[[search_wrong_questions:QUERY]]`, answering an OpenAI-style
 *   request that carries `tools`, becomes one `search_wrong_questions` call with
 *   arguments {"query":"QUERY"} (finish_reason "tool_calls"); without `tools` it is sent as text.
 * - Model list: GET .../models → openai/anthropic `data[].id`, gemini `models[].name` ("models/…").
 * - Output-limit lookup: GET .../models/<model> → `max_output_tokens` (openai), `max_tokens`
 *   (anthropic), `outputTokenLimit` (gemini).
 * - Every request must carry the configured key (`Authorization: Bearer`, `x-api-key` or
 *   `x-goog-api-key`); otherwise 401 with an error JSON.
 *
 * Run beside the app: `main(replyFile [port [key]])`. The replies file holds one reply per entry,
 * entries separated by a line holding only `---`. It prints the base URL to put in a provider.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class ProviderStandIn(replies: List<String> = emptyList(), val apiKey: String = "test-key", private val port: Int = 0) {
    data class Request(val method: String, val path: String, val headers: Map<String, String>, val body: String)

    private val pending = ArrayDeque(replies)
    private val received = CopyOnWriteArrayList<Request>()
    private var server: HttpServer? = null
    /** When set, each stream waits after its first text delta until counted down (see the header). */
    @Volatile var hold: CountDownLatch? = null

    /** Requests in arrival order; header names in lower case. */
    val requests: List<Request> get() = received.toList()
    val baseUrl: String get() = "http://127.0.0.1:${server!!.address.port}"

    fun start(): ProviderStandIn {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            executor = Executors.newCachedThreadPool { Thread(it, "provider-stand-in").apply { isDaemon = true } }
            createContext("/") { exchange -> try { handle(exchange) } finally { exchange.close() } }
            start()
        }
        return this
    }

    fun close() { server?.stop(0) }

    private fun handle(ex: HttpExchange) {
        val headers = ex.requestHeaders.entries.associate { it.key.lowercase() to it.value.joinToString(",") }
        val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        val path = ex.requestURI.path
        received.add(Request(ex.requestMethod, path, headers, body))
        val protocol = when {
            headers.containsKey("x-goog-api-key") -> "gemini"
            headers.containsKey("x-api-key") -> "anthropic"
            else -> "openai"
        }
        val key = headers["x-goog-api-key"] ?: headers["x-api-key"] ?: headers["authorization"]?.removePrefix("Bearer ")
        if (key != apiKey) return json(ex, 401, JSONObject().put("error", JSONObject().put("type", "authentication_error").put("message", "invalid api key")))
        when {
            ex.requestMethod == "GET" && path.endsWith("/models") -> json(ex, 200, modelList(protocol))
            ex.requestMethod == "GET" && path.contains("/models/") -> json(ex, 200, modelInfo(protocol, path.substringAfterLast("/models/")))
            ex.requestMethod == "POST" && path.endsWith("/chat/completions") -> openAi(ex, JSONObject(body))
            ex.requestMethod == "POST" && path.endsWith("/messages") -> anthropic(ex, JSONObject(body))
            ex.requestMethod == "POST" && path.endsWith(":generateContent") -> gemini(ex, JSONObject(body))
            else -> json(ex, 404, JSONObject().put("error", JSONObject().put("message", "no route $path")))
        }
    }

    private fun nextReply(lastUser: String): String = synchronized(pending) { pending.removeFirstOrNull() } ?: lastUser

    private fun modelList(protocol: String) = if (protocol == "gemini")
        JSONObject().put("models", JSONArray(MODELS.map { JSONObject().put("name", "models/$it").put("outputTokenLimit", LIMIT) }))
    else JSONObject().put("object", "list").put("data", JSONArray(MODELS.map { JSONObject().put("id", it).put("type", "model") }))

    private fun modelInfo(protocol: String, model: String) = when (protocol) {
        "gemini" -> JSONObject().put("name", "models/$model").put("outputTokenLimit", LIMIT)
        "anthropic" -> JSONObject().put("id", model).put("max_tokens", LIMIT)
        else -> JSONObject().put("id", model).put("max_output_tokens", LIMIT)
    }

    /** Text of a message content: a string, or the text parts of an array. */
    private fun textOf(content: Any?): String = when (content) {
        is String -> content
        is JSONArray -> (0 until content.length()).mapNotNull { content.optJSONObject(it)?.optString("text")?.takeIf(String::isNotEmpty) }.joinToString("\n")
        else -> ""
    }

    private fun lastUser(messages: JSONArray?, key: String): String {
        if (messages == null) return ""
        for (i in messages.length() - 1 downTo 0) {
            val m = messages.getJSONObject(i)
            if (m.optString("role") == "user") return if (key == "parts") textOf(m.optJSONArray("parts")) else textOf(m.opt(key))
        }
        return ""
    }

    private fun openAi(ex: HttpExchange, req: JSONObject) {
        val prompt = lastUser(req.optJSONArray("messages"), "content")
        val reply = nextReply(prompt)
        val query = TOOL.matchEntire(reply.trim())?.groupValues?.get(1)?.takeIf { req.has("tools") }
        val tin = req.toString().length / 4; val tout = reply.length
        val call = query?.let {
            JSONObject().put("id", "call_${received.size}").put("type", "function")
                .put("function", JSONObject().put("name", "search_wrong_questions").put("arguments", JSONObject().put("query", it).toString()))
        }
        val usage = JSONObject().put("prompt_tokens", tin).put("completion_tokens", tout).put("total_tokens", tin + tout)
        val finish = if (call != null) "tool_calls" else "stop"
        if (!req.optBoolean("stream")) {
            val message = JSONObject().put("role", "assistant")
            if (call != null) message.put("content", JSONObject.NULL).put("tool_calls", JSONArray().put(call)) else message.put("content", reply)
            return json(ex, 200, JSONObject().put("id", "chatcmpl-standin").put("object", "chat.completion").put("model", req.optString("model"))
                .put("choices", JSONArray().put(JSONObject().put("index", 0).put("message", message).put("finish_reason", finish))).put("usage", usage))
        }
        fun chunk(delta: JSONObject, reason: String? = null) = JSONObject().put("object", "chat.completion.chunk")
            .put("choices", JSONArray().put(JSONObject().put("index", 0).put("delta", delta).put("finish_reason", reason ?: JSONObject.NULL)))
        val events = mutableListOf<String>()
        if (call != null) events += chunk(JSONObject().put("tool_calls", JSONArray().put(JSONObject(call.toString()).put("index", 0)))).toString()
        else pieces(reply).forEach { events += chunk(JSONObject().put("role", "assistant").put("content", it)).toString() }
        events += chunk(JSONObject(), finish).put("usage", usage).toString()
        events += "[DONE]"
        sse(ex, events.map { "data: $it" }, if (call != null || reply.isEmpty()) -1 else 0)
    }

    private fun anthropic(ex: HttpExchange, req: JSONObject) {
        val reply = nextReply(lastUser(req.optJSONArray("messages"), "content"))
        val tin = req.toString().length / 4; val tout = reply.length
        if (!req.optBoolean("stream")) return json(ex, 200, JSONObject().put("id", "msg_standin").put("type", "message").put("role", "assistant")
            .put("model", req.optString("model")).put("content", JSONArray().put(JSONObject().put("type", "text").put("text", reply)))
            .put("stop_reason", "end_turn").put("usage", JSONObject().put("input_tokens", tin).put("output_tokens", tout)))
        val events = mutableListOf<String>()
        fun event(type: String, data: JSONObject) { events += "event: $type\ndata: ${data.put("type", type)}" }
        event("message_start", JSONObject().put("message", JSONObject().put("id", "msg_standin").put("role", "assistant")
            .put("content", JSONArray()).put("usage", JSONObject().put("input_tokens", tin).put("output_tokens", 0))))
        event("content_block_start", JSONObject().put("index", 0).put("content_block", JSONObject().put("type", "text").put("text", "")))
        pieces(reply).forEach { event("content_block_delta", JSONObject().put("index", 0).put("delta", JSONObject().put("type", "text_delta").put("text", it))) }
        event("content_block_stop", JSONObject().put("index", 0))
        event("message_delta", JSONObject().put("delta", JSONObject().put("stop_reason", "end_turn")).put("usage", JSONObject().put("output_tokens", tout)))
        event("message_stop", JSONObject())
        sse(ex, events, if (reply.isEmpty()) -1 else 2)
    }

    private fun gemini(ex: HttpExchange, req: JSONObject) {
        val reply = nextReply(lastUser(req.optJSONArray("contents"), "parts"))
        val tin = req.toString().length / 4; val tout = reply.length
        json(ex, 200, JSONObject()
            .put("candidates", JSONArray().put(JSONObject().put("index", 0).put("finishReason", "STOP")
                .put("content", JSONObject().put("role", "model").put("parts", JSONArray().put(JSONObject().put("text", reply))))))
            .put("usageMetadata", JSONObject().put("promptTokenCount", tin).put("candidatesTokenCount", tout).put("totalTokenCount", tin + tout)))
    }

    /** Splits a reply into a few stream deltas. */
    private fun pieces(text: String): List<String> = if (text.isEmpty()) emptyList() else text.chunked((text.length + 2) / 3)

    private fun json(ex: HttpExchange, status: Int, body: JSONObject) {
        val bytes = body.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    /** Writes [events]; with [hold] set, waits after event [firstDelta], sending SSE comments that fail once the client has gone. */
    private fun sse(ex: HttpExchange, events: List<String>, firstDelta: Int) {
        ex.responseHeaders.add("Content-Type", "text/event-stream")
        ex.sendResponseHeaders(200, 0)
        ex.responseBody.use { out ->
            events.forEachIndexed { i, event ->
                out.write("$event\n\n".toByteArray()); out.flush()
                val gate = hold
                if (i == firstDelta && gate != null) while (!gate.await(50, TimeUnit.MILLISECONDS)) { out.write(":\n\n".toByteArray()); out.flush() }
            }
        }
    }

    companion object {
        val MODELS = listOf("stand-in-text", "stand-in-vision")
        const val LIMIT = 8192
        private val TOOL = Regex("""\[\[search_wrong_questions:(.+)]]""", RegexOption.DOT_MATCHES_ALL)
    }
}

fun main(args: Array<String>) {
    require(args.isNotEmpty()) { "usage: ProviderStandIn <replies file> [port [key]]" }
    val replies = File(args[0]).readText().split(Regex("(?m)^---$")).map { it.trim('\n') }.filter { it.isNotBlank() }
    val standIn = ProviderStandIn(replies, args.getOrElse(2) { "test-key" }, args.getOrNull(1)?.toInt() ?: 0).start()
    println(standIn.baseUrl)
    Thread.currentThread().join()
}
