/*
 * Sends chat requests to language-model services over HttpURLConnection and turns the replies into
 * a single Result. Request bodies, auth headers and parsing are built one way for "anthropic",
 * another for "gemini", and a shared OpenAI-style way for every other protocol. A reply is read
 * either as an SSE stream or as one JSON object. chat() checks the foreground state, takes a
 * permit from the limiter and calls doChat(), which builds the body, sends it, and hands the reply
 * to streamResponse() or parseResponse(). Every open connection is tracked so that
 * setForeground(false) or a request context can cut it off. The foreground epoch makes any request
 * that started before a foreground change return E1011 instead of delivering output.
 */
package com.quadabex.study.ai

import android.util.Base64
import com.quadabex.study.data.ProviderConfig
import com.quadabex.study.ui.components.ErrorCatalog
import com.quadabex.study.util.LogRing
import kotlinx.coroutines.CancellationException
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.BufferedReader
import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URI
import java.net.URL
import java.net.URLEncoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong

/** 多格式 AI 网关：OpenAI 兼容协议一套解析，Anthropic / Gemini 单独构造与解析 */
object AiClient {

    /**
     * Read by other threads in chat(), isCurrentEpoch() and isForeground(), so it is volatile.
     * Callers must call setForeground(true) before unmanaged chat() calls can succeed.
     */
    @Volatile private var foreground = false
    /**
     * Gates both chat() and listModelsResult(), so model listing and chat calls share the same
     * parallel limit set by configureParallelism().
     */
    private val requests = AiRequestLimiter()
    /**
     * Increases on every real foreground change. Requests save the value when they start and
     * compare it later. Going to the background and back still invalidates older requests even
     * though foreground is true again.
     */
    private val foregroundEpoch = AtomicLong()
    fun configureParallelism(limit: Int) { requests.limit = limit }
    internal fun requestEpoch() = foregroundEpoch.get()
    /**
     * Inside a managed AiRequestContext, only context.active decides and the epoch is ignored.
     * Otherwise both checks must hold. Example: a request bound to epoch 4, then background (5)
     * and foreground (6): foreground is true but 4 != 6, so the request is stale.
     */
    internal fun isCurrentEpoch(epoch: Long) = AiRequestContext.current()?.active
        ?: (foreground && epoch == foregroundEpoch.get())
    fun setForeground(value: Boolean) {
        // The epoch moves only on an actual change, so repeated calls with the same value leave
        // in-flight requests valid.
        if (value != foreground) foregroundEpoch.incrementAndGet()
        // Waiters are woken after the flag is written, so threads blocked in the limiter or in
        // awaitForeground re-check their conditions against the new state.
        foreground = value; requests.wakeWaiters(); AiRequestContext.wakeWaiters()
        if (!value) {
            // Takes a snapshot of the unmanaged connections only; connections owned by a request
            // context are left for that context to control. The disconnects run on the
            // single-thread executor, so this call does not block on network teardown.
            val stale = connections.filterNot(managedConnections::containsKey)
            disconnectExecutor.execute { stale.forEach { it.disconnect(); connections.remove(it) } }
        }
    }
    /**
     * Failed results may still carry partial text, thinking and token counts, for example on
     * truncation or a broken stream. latencyMs is filled in by chat().
     */
    data class Result(
        val ok: Boolean,
        val text: String = "",
        val thinking: String = "",
        val tin: Int = 0,
        val tout: Int = 0,
        /** null 表示成功；否则是错误归类码 */
        val code: String? = null,
        val latencyMs: Long = 0,
        val note: String = "",
        val toolCalls: List<AiToolCall> = emptyList(),
        /** 原生协议终止原因。*/
        val finishReason: String? = null,
        val retryableFormat: Boolean = false,
        /** false 表示供应商未返回完整 usage。*/
        val usageKnown: Boolean = false,
    )

    /** 对话补全；onDelta 收到流式增量时回调（在调用线程） */
    fun chat(
        provider: ProviderConfig,
        key: String,
        model: String,
        messages: List<AiMessage>,
        imageBase64: String? = null,
        temperature: Double = 0.7,
        maxTokens: Int? = null,   // null = 自动取模型最大输出上限
        timeoutSec: Int = 60,
        onDelta: ((String) -> Unit)? = null,
        onThinking: ((String) -> Unit)? = null,
        retryRateLimit: Boolean = true,
        tools: JSONArray? = null,
        jsonObject: Boolean = false,
    ): Result {
        /**
         * A non-null context marks a managed task that may run, or wait, while the app is in the
         * background; plain calls have none.
         */
        val context = AiRequestContext.current()
        /**
         * Unmanaged calls are refused while in the background. Managed ones continue and block
         * later in awaitForeground.
         */
        if (!foreground && context == null) {
            return Result(false, code = "E1011", note = "应用回到前台后重试")
        }
        val startedMs = System.currentTimeMillis()
        /**
         * Captured once for all attempts, so a retry cannot outlive a foreground change that
         * happened during the first attempt or the sleep.
         */
        val bindingEpoch = foregroundEpoch.get()
        var attempt = 0
        while (true) {
            // Checked at the top of each loop, so a pending rate-limit retry stops as soon as the
            // epoch moves.
            if (!isCurrentEpoch(bindingEpoch)) return Result(false, code = "E1011")
            attempt++
            val outcome = runCatching { context?.awaitForeground { isForeground() }; requests.withPermit({ isCurrentEpoch(bindingEpoch) }, lowPriority = context?.lowPriority == true) {
                doChat(
                    provider, key, model, messages, imageBase64, temperature, maxTokens,
                    timeoutSec, onDelta, onThinking, tools, bindingEpoch, jsonObject,
                )
            } ?: Result(false, code = "E1011") }
            // Cancellation, or any error after the context went inactive, is rethrown as
            // CancellationException. The managed caller then sees a stop rather than an error
            // Result.
            val result = outcome.getOrElse { error ->
                if (error is CancellationException || context?.active == false) throw CancellationException("AI task stopped", error)
                // Restores the interrupt flag swallowed by runCatching, so code further up can
                // still see the interruption.
                if (error is InterruptedException) Thread.currentThread().interrupt()
                // Only socket timeouts get E1005; every other thrown error, such as a connect
                // failure or bad URL, becomes E1011.
                val code = if (error is SocketTimeoutException) "E1005" else "E1011"
                LogRing.w("AiClient", "chat exception ${error.javaClass.simpleName} code=$code model=$model")
                return Result(false, code = code, latencyMs = chatElapsed(startedMs))
            }
            // Retries exactly once, after 3 s, on E1006. That is the code mapHttp gives HTTP 429
            // and responseError gives rate_limit_error. The retry also needs the app in the
            // foreground, no text in the result, and, for managed tasks, no delta received yet, so
            // delivered output is never repeated. A second E1006 is returned as is.
            if (!result.ok && retryRateLimit && result.code == "E1006" && attempt == 1 && foreground && result.text.isBlank() &&
                (context == null || context.receivedText?.get() != true)) { Thread.sleep(3000); continue }
            // Latency runs from the first attempt, so it includes any retry sleep.
            return result.copy(latencyMs = chatElapsed(startedMs))
        }
    }
    /** 流式增量只在发起时的前台代次仍有效时交付。 */
    private fun doChatValid(epoch: Long) = isCurrentEpoch(epoch)
    private fun chatElapsed(started: Long) = System.currentTimeMillis() - started
    /**
     * One background thread runs all disconnects one at a time, so disconnect() is never called on
     * the thread that asked for it.
     */
    private val disconnectExecutor = Executors.newSingleThreadExecutor()
    /**
     * Every live connection from chat, metadata lookup and model listing. This is the set
     * setForeground(false) scans.
     */
    private val connections: MutableSet<HttpURLConnection> = ConcurrentHashMap.newKeySet()
    /**
     * Maps a connection to its owning context, so setForeground can skip connections whose
     * lifetime the context controls.
     */
    private val managedConnections = ConcurrentHashMap<HttpURLConnection, AiRequestContext>()
    /**
     * Uses the key's hash instead of the key, so different credentials for the same provider and
     * model get separate cache entries.
     */
    private data class ModelLimitKey(val provider: ProviderConfig, val model: String, val credentialHash: Int)
    /**
     * checkedAt 0 means never looked up. A null limit is stored too, meaning the lookup found no
     * usable value.
     */
    private class ModelLimitEntry { var checkedAt = 0L; var limit: Int? = null }
    private val modelLimits = ConcurrentHashMap<ModelLimitKey, ModelLimitEntry>()

    private fun doChat(
        provider: ProviderConfig, key: String, model: String, messages: List<AiMessage>,
        imageBase64: String?, temperature: Double, maxTokens: Int?, timeoutSec: Int,
        onDelta: ((String) -> Unit)?, onThinking: ((String) -> Unit)?,
        tools: JSONArray?, boundEpoch: Long, jsonObject: Boolean,
    ): Result {
        // Read again here, because doChat runs inside the limiter callback.
        val managedContext = AiRequestContext.current()
        val usageRequestId = UUID.randomUUID().toString()
        val streamBuffer = StringBuilder()
        // The caller's onDelta wins. Without it, a managed task builds its own sink: it marks text
        // as received and records the whole text so far under this request's id after each delta.
        // With neither, receive is null and streaming may be turned off below.
        val receive = onDelta ?: managedContext?.let { context ->
            { delta: String -> context.receivedText.set(true); streamBuffer.append(delta); context.recordPartial(usageRequestId, streamBuffer.toString()) }
        }
        val adv = provider.advanced
        val protocol = provider.protocol
        // 带图片且开启主视觉时改用 modelId 指定的模型。
        val effectiveModel = if (imageBase64 != null && adv.mainVision && provider.modelId.isNotBlank()) provider.modelId else model
        // 自定义参数里若已显式写了输出上限，以它为准，不再自动填充 max_tokens 请求字段。
        val customObject = runCatching { JSONObject(adv.customParams) }.getOrNull()
        // Each protocol checks the key it would send. Example: a gemini config
        // {"generationConfig":{"maxOutputTokens":N}} counts, but a top-level max_tokens does not.
        // OpenAI-style accepts either max_tokens or max_completion_tokens.
        val customMaxTokens = when (protocol) {
            "gemini" -> customObject?.optJSONObject("generationConfig")?.has("maxOutputTokens") == true
            "anthropic" -> customObject?.has("max_tokens") == true
            else -> customObject != null && (customObject.has("max_tokens") || customObject.has("max_completion_tokens"))
        }
        // Order: an explicit custom value (send nothing extra), then the caller's maxTokens, then
        // the metadata lookup, which may give null. When it is null, the OpenAI-style and gemini
        // bodies simply leave out the limit field.
        val effectiveMaxTokens =
            if (customMaxTokens) null         // 以自定义参数里写的为准
            else maxTokens ?: modelOutputLimit(provider, key, effectiveModel, boundEpoch)
        // The metadata lookup can take up to several seconds on the network, so the epoch is
        // checked again before any work continues.
        if (!isCurrentEpoch(boundEpoch)) return Result(false, code = "E1011")
        // The anthropic body needs max_tokens, so the request stops here rather than sending a
        // body without a limit.
        if (protocol == "anthropic" && effectiveMaxTokens == null && !customMaxTokens)
            return Result(false, code = "E1000", note = "无法取得模型最大输出值；此协议要求 max_tokens，请在供应商高级参数中指定模型支持的值。")
        // The output rules are added before compat mode runs, so under compat mode the merged
        // system text may become a user message.
        val withRules = withOutputRules(messages)
        val outgoing = if (protocol != "anthropic" && protocol != "gemini") applyCompat(withRules, adv) else withRules
        // Streaming happens only when it is enabled and someone listens. Otherwise the reply is
        // read as one JSON object.
        val stream = adv.streamOn && (receive != null || onThinking != null)
        val append = buildUrl(provider, effectiveModel, protocol)
        // openConnection does not touch the network yet; the request goes out when the output
        // stream is first written.
        val conn = (URL(append).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            // A timeout of 0 means wait forever in HttpURLConnection.
            connectTimeout = if (adv.noTimeout) 0 else 15000
            readTimeout = if (adv.noTimeout) 0 else timeoutSec * 1000
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
            when {
                protocol == "anthropic" -> { setRequestProperty("x-api-key", key); setRequestProperty("anthropic-version", "2023-06-01") }
                protocol == "gemini" -> setRequestProperty("x-goog-api-key", key)
                else -> setRequestProperty("Authorization", "Bearer $key")
            }
            // Custom headers are set after auth, so a header with the same name replaces the
            // built-in auth or version value.
            for ((k, v) in adv.customHeaders) setRequestProperty(k, v)
        }
        try {
            // Registering gives the context a way to abort this request: its callback runs
            // disconnect on the shared executor.
            managedContext?.let { context -> managedConnections[conn] = context; context.register(conn, { disconnectExecutor.execute(conn::disconnect) }) }
            // Added before the next epoch check, so a background switch at this point will still
            // find and close the connection.
            connections.add(conn)
            if (!isCurrentEpoch(boundEpoch)) return Result(false, code = "E1011")
            val body = when (protocol) {
                "anthropic" -> anthropicBody(effectiveModel, outgoing, imageBase64, temperature, effectiveMaxTokens, stream)
                "gemini" -> geminiBody(outgoing, imageBase64, temperature, effectiveMaxTokens)
                else -> openAiBody(effectiveModel, outgoing, imageBase64, temperature, effectiveMaxTokens, stream, adv)
            }
            // 携带工具时不强制 JSON Mode。
            val useJsonMode = jsonObject && tools == null
            // Adds response_format only in the narrow case checked inside applyJsonMode. Custom
            // params merged next can still override it.
            applyJsonMode(body, provider, effectiveModel, useJsonMode)
            // Merged after the body and JSON mode are built, so custom values replace generated
            // fields apart from the reserved keys that mergeCustomParams skips.
            mergeCustomParams(body, adv.customParams)
            // Tools go only into OpenAI-style bodies. tool_choice is fixed to auto, and stream is
            // written again after the merge.
            if (tools != null && protocol !in listOf("anthropic", "gemini")) body.put("tools", tools).put("tool_choice", "auto").put("stream", stream)
            if (!isCurrentEpoch(boundEpoch)) return Result(false, code = "E1011")
            // Order matters: wait for the foreground, run the beforeSend and onAttempt hooks, then
            // mark usage "unknown" before any bytes are sent. The mark is changed to "known" only
            // after a reply with complete usage, so an aborted request keeps "unknown".
            managedContext?.awaitForeground { isForeground() }; managedContext?.beforeSend?.invoke(); managedContext?.onAttempt?.invoke(); managedContext?.writeArtifact?.invoke("usage:$usageRequestId", "unknown")
            // Kotlin's toByteArray() encodes as UTF-8, which matches the JSON content type.
            conn.outputStream.use { it.write(body.toString().toByteArray()) }
            // Reading responseCode sends the body and blocks until the status line arrives,
            // subject to readTimeout.
            val code = conn.responseCode
            // On a non-2xx status the error body is closed without being read. The note keeps the
            // raw status, for example "503", while code holds its mapped value.
            if (code !in 200..299) {
                conn.errorStream?.close(); conn.disconnect()
                LogRing.w("AiClient", "http=$code mapped=${mapHttp(code)} provider=${provider.id} model=$effectiveModel")
                return Result(false, code = mapHttp(code), note = "$code")
            }
            conn.inputStream.bufferedReader().use { reader ->
                var first: Int
                // Skips leading whitespace, marking before each read so that reset() returns to
                // the first non-space character. Example: " \n{..." ends with the reader
                // positioned at '{'.
                do { reader.mark(1); first = reader.read() } while (first >= 0 && first.toChar().isWhitespace())
                reader.reset()
                // Even when streaming was asked for, a body starting with '{' or '[' is plain JSON
                // and is parsed whole. An empty body gives first = -1, which is not in the set, so
                // it goes to the stream path and ends as an unfinished stream.
                val result = if (stream && first.toChar() !in "{[") streamResponse(
                    reader, protocol, adv,
                    receive?.let { deliver -> { delta: String -> if (doChatValid(boundEpoch)) deliver(delta) } },
                    onThinking?.let { deliver -> { delta: String -> if (doChatValid(boundEpoch)) deliver(delta) } },
                    tools != null && protocol !in listOf("anthropic", "gemini")
                ) else parseResponse(protocol, reader.readText(), tools != null)
                // A fully parsed result is still dropped if the epoch changed while it was being
                // read.
                if (!isCurrentEpoch(boundEpoch)) return Result(false, code = "E1011")
                // Non-streamed replies are handed to the callbacks once here. Text that comes with
                // tool calls is not delivered as a delta.
                if (!stream || first.toChar() in "{[") {
                    if (result.toolCalls.isEmpty() && result.text.isNotBlank()) { managedContext?.receivedText?.set(true); receive?.invoke(result.text) }
                    if (result.thinking.isNotEmpty() && (adv.thinkingSend || adv.thinkingShow)) onThinking?.invoke(result.thinking)
                }
                // Upgrades the usage mark only when both input and output counts were actually
                // present.
                if (result.usageKnown) managedContext?.writeArtifact?.invoke("usage:$usageRequestId", "known")
                return result
            }
        } finally {
            // Runs on every exit, including early returns and exceptions, so the connection leaves
            // both tracking maps and its context, and is closed.
            connections.remove(conn); managedConnections.remove(conn); managedContext?.unregister(conn); conn.disconnect()
        }
    }

    /**
     * Turns a complete JSON reply into a Result. The order is: API error, text and usage,
     * truncation, tool calls, then the empty-answer check.
     */
    private fun parseResponse(protocol: String, raw: String, allowTools: Boolean): Result {
        // A body that is not JSON fails with E1008 and no usage.
        val response = runCatching { JSONObject(raw) }.getOrElse {
            return Result(false, code = "E1008", note = "响应不是有效 JSON。")
        }
        // An error object ends parsing before any text is read, so error replies carry no text.
        responseError(response)?.let { return it }
        // 正文归一在长度拒绝之前执行。
        val text = cleanAiText(parseFull(protocol, response)) ?: ""
        val reasoning = parseThinking(protocol, response)
        val (tin, tout) = usageOf(protocol, response)
        val usageKnown = usagePresence(protocol, response).let { it.first && it.second }
        val reason = finishReasonOf(protocol, response)
        // Truncation is reported as a failure but keeps the partial text, thinking and usage for
        // the caller.
        if (isOutputLimit(reason)) return Result(false, text = text, thinking = reasoning, tin = tin, tout = tout, usageKnown = usageKnown,
            code = "E1008", note = "模型已达到本次输出或上下文边界，返回内容未完成；请拆分材料或改用容量更大的模型。", finishReason = reason)
        // Tool calls are read only from the first choice's message. An exception from
        // StudyTools.parse becomes E1008.
        val parsedTools = kotlin.runCatching {
            if (allowTools && protocol !in listOf("anthropic", "gemini"))
                response.optJSONArray("choices")?.optJSONObject(0)?.optJSONObject("message")?.let(StudyTools::parse).orEmpty()
            else emptyList()
        }
        parsedTools.onFailure { return Result(false, code = "E1008", note = "响应校验：工具调用结构不完整。", tin = tin, tout = tout, usageKnown = usageKnown) }
        val calls = parsedTools.getOrThrow()
        // A reply without text and without tool calls fails. hasMessage separates an empty answer
        // from an unexpected shape.
        if (text.isBlank() && calls.isEmpty()) {
            val hasMessage = when (protocol) {
                "anthropic" -> response.optJSONArray("content") != null
                "gemini" -> response.optJSONArray("candidates")?.optJSONObject(0)?.optJSONObject("content") != null
                else -> response.optJSONArray("choices")?.optJSONObject(0)?.optJSONObject("message") != null
            }
            // Marked retryable only when a message existed and the finish reason is missing or a
            // normal stop value; an empty reply with any other reason is not.
            return Result(false, code = "E1008",
                note = if (hasMessage) "响应正文为空，模型未提供可用答案。" else "响应结构不匹配，未找到模型消息。",
                retryableFormat = hasMessage && reason.let { it == null || it in listOf("stop", "end_turn", "STOP") },
                thinking = reasoning, tin = tin, tout = tout, usageKnown = usageKnown)
        }
        return Result(true, text = text, thinking = reasoning, tin = tin, tout = tout, toolCalls = calls, finishReason = reason, usageKnown = usageKnown)
    }

    /**
     * Appends the rules to the first system message only. With no system message, a new trimmed
     * rules message is put first. Example: [user] becomes [system(rules), user].
     */
    private fun withOutputRules(messages: List<AiMessage>): List<AiMessage> {
        val index = messages.indexOfFirst { it.role == "system" }
        return if (index < 0) listOf(AiMessage("system", Prompts.OUTPUT_RULES.trim())) + messages
        else messages.mapIndexed { i, m -> if (i == index) m.copy(content = m.content + "\n" + Prompts.OUTPUT_RULES) else m }
    }
    /**
     * With compatTopSystem set, every system message becomes a user message. Otherwise the first
     * stays system and later ones become user. Example: [system A, user, system B] becomes [system
     * A, user, user B].
     */
    private fun applyCompat(messages: List<AiMessage>, adv: com.quadabex.study.data.AdvancedOptions): List<AiMessage> {
        if (!adv.compatMode) return messages
        var sawTopSystem = false
        return messages.map {
            if (it.role != "system") it else if (sawTopSystem || adv.compatTopSystem) it.copy(role = "user").also { sawTopSystem = true } else it.also { sawTopSystem = true }
        }
    }

    /**
     * Reads an SSE stream line by line and builds text, thinking, usage and tool calls. The result
     * is a failure unless a completion marker was seen.
     */
    private fun streamResponse(
        reader: BufferedReader, protocol: String,
        adv: com.quadabex.study.data.AdvancedOptions,
        onDelta: ((String) -> Unit)?, onThinking: ((String) -> Unit)?, allowTools: Boolean = false,
    ): Result {
        val text = StringBuilder(); val thinking = StringBuilder()
        // done is set by [DONE], a finish reason, message_stop or a full message. terminal holds
        // the first fatal event error and stops the loop.
        var tin = 0; var tout = 0; var sawIn = false; var sawOut = false; var done = false; var terminal: Result? = null; var finish: String? = null
        var accumulatedCalls: List<AiToolCall> = emptyList(); val toolStream = if (allowTools) StudyToolStream() else null
        // SSE 事件数据可跨行；必须累积到空行再解析，不能把 pretty 续行当成完整 JSON。
        val pendingEvent = StringBuilder()
        // Parses one finished SSE event. It is called only on a blank line, never at end of
        // stream.
        fun flushEvent() {
            // After a terminal error, remaining events are thrown away.
            if (pendingEvent.isEmpty() || terminal != null) { pendingEvent.setLength(0); return }
            val dataLine = pendingEvent.toString().trim(); pendingEvent.setLength(0)
            // The [DONE] sentinel only marks completion; it carries no data.
            if (dataLine == "[DONE]") { done = true; return }
            // One bad event stops the whole stream with E1008; the text so far is attached later.
            val event = runCatching { JSONObject(dataLine) }.getOrNull() ?: run {
                terminal = Result(false, code = "E1008", note = "流式响应：事件数据不是有效 JSON。"); return
            }
            responseError(event)?.let { terminal = it; return }
            // A finish reason in any event counts as completion. A later event can still add text
            // before end of stream.
            finishReasonOf(protocol, event)?.let { finish = it; done = true }
            if (event.optString("type") == "message_stop") done = true
            // Tool-call fragments from delta go to StudyToolStream. A full message inside a chunk
            // is parsed on its own and replaces earlier full-message calls.
            if (toolStream != null) event.optJSONArray("choices")?.optJSONObject(0)?.let {
                it.optJSONObject("delta")?.let(toolStream::accept)
                it.optJSONObject("message")?.let { message -> accumulatedCalls = StudyTools.parse(message) }
            }
            // 用量取最近一次出现的正值，不做累加
            usageOf(protocol, event).let { sawIn = sawIn || usagePresence(protocol, event).first; sawOut = sawOut || usagePresence(protocol, event).second; if (it.first > 0) tin = it.first; if (it.second > 0) tout = it.second }
            val delta = parseDelta(protocol, event)
            val thinkDelta = parseThinkingDelta(protocol, event)
            // Text deltas come first. An event carrying only thinking skips the full-message
            // fallback. Any other event with full message text is taken as the whole answer and
            // marks the stream done.
            if (!delta.isNullOrEmpty()) {
                AiRequestContext.current()?.receivedText?.set(true); text.append(delta)
                // Deltas are forwarded one by one when streamChar is on or a managed context is
                // active. Otherwise delivery is deferred to a single call after the stream ends.
                if (adv.streamChar || AiRequestContext.current() != null) onDelta?.invoke(delta)
            }
            else if (!thinkDelta.isNullOrEmpty()) Unit
            else parseFull(protocol, event).takeIf { it.isNotEmpty() }?.also { whole ->
                AiRequestContext.current()?.receivedText?.set(true); text.append(whole); done = true
                if (adv.streamChar || AiRequestContext.current() != null) onDelta?.invoke(whole)
            }
            // Thinking is always collected, but forwarded only when thinkingSend or thinkingShow
            // is set.
            if (!thinkDelta.isNullOrEmpty()) {
                thinking.append(thinkDelta)
                if (adv.thinkingSend || adv.thinkingShow) onThinking?.invoke(thinkDelta)
            }
        }
        // Reads until EOF or until a terminal error. Lines other than data: and blank lines, such
        // as event: lines or ":" comments, are ignored.
        while (terminal == null) {
            val line = reader.readLine() ?: break
            if (line.isEmpty()) flushEvent()
            else if (line.startsWith("data:")) {
                if (pendingEvent.isNotEmpty()) pendingEvent.append('\n')
                // Strips "data:" and one optional space. Several data lines in one event are
                // joined with newlines, as SSE requires.
                pendingEvent.append(line.substring(5).removePrefix(" "))
            }
        }
        // The cleaned full text is used in every result below, including failures.
        val completeText = cleanAiText(text.toString()) ?: ""
        val usageKnown = sawIn && sawOut
        // Terminal errors keep their code and note but get the text and usage gathered so far.
        terminal?.let { return it.copy(text = completeText, thinking = thinking.toString(), tin = tin, tout = tout, usageKnown = usageKnown) }
        if (isOutputLimit(finish)) return Result(false, text = completeText, thinking = thinking.toString(), tin = tin, tout = tout, usageKnown = usageKnown,
            code = "E1008", note = "模型已达到本次输出或上下文边界，返回内容未完成；请拆分材料或改用容量更大的模型。", finishReason = finish)
        // No completion marker, or a last event with no closing blank line, counts as an
        // interrupted stream: E1011 with the partial text.
        if (!done || pendingEvent.isNotEmpty()) return Result(false, text = completeText, thinking = thinking.toString(), tin = tin, tout = tout, code = "E1011", note = "流式响应在完成标记之前中断，请重试。", usageKnown = usageKnown)
        val calls = kotlin.runCatching {
            val streamedCalls = toolStream?.calls().orEmpty()
            // Calls from deltas and from full messages must not both appear. If both do, require
            // throws and the reply fails as an incomplete tool-call structure.
            require(streamedCalls.isEmpty() || accumulatedCalls.isEmpty())
            streamedCalls.ifEmpty { accumulatedCalls }
        }.getOrElse { return Result(false, tin = tin, tout = tout, usageKnown = usageKnown, code = "E1008", note = "响应校验：工具调用结构不完整。") }
        // 未逐字回调时，结束后整段回调一次清洗后的正文
        if (!adv.streamChar && AiRequestContext.current() == null && completeText.isNotEmpty()) onDelta?.invoke(completeText)
        // An empty finished stream is always marked retryable, unlike parseResponse, which checks
        // the finish reason.
        if (completeText.isBlank() && calls.isEmpty()) return Result(false, code = "E1008",
            note = "响应正文为空，模型未提供可用答案。", retryableFormat = true, thinking = thinking.toString(), tin = tin, tout = tout, usageKnown = usageKnown)
        return Result(true, text = completeText, thinking = thinking.toString(), tin = tin, tout = tout, toolCalls = calls, finishReason = finish, usageKnown = usageKnown)
    }

    internal fun applyJsonMode(body: JSONObject, provider: ProviderConfig, model: String, requested: Boolean) {
        val endpoint = runCatching { URL(provider.baseUrl) }.getOrNull()
        val deepSeekOfficial = endpoint?.protocol == "https" &&
            endpoint.host.equals("api.deepseek.com", true) &&
            (endpoint.port == -1 || endpoint.port == 443) &&
            (endpoint.path.trimEnd('/') in listOf("", "/v1"))
        if (requested && provider.protocol !in listOf("anthropic", "gemini") && deepSeekOfficial &&
            model == "deepseek-flash" && !body.has("response_format")) body.put("response_format", JSONObject().put("type", "json_object"))
    }

    /**
     * Treats a reply as an error when it has an "error" key or a top-level type of "error".
     */
    private fun responseError(response: JSONObject): Result? {
        if (!response.has("error") && response.optString("type") != "error") return null
        val error = response.optJSONObject("error")
        val type = error?.optString("type").orEmpty()
        // 优先取 error.status，否则取顶层 status；无 status 时按 type 归类。
        val status = error?.optInt("status", 0)?.takeIf { it > 0 } ?: response.optInt("status", 0)
        // An HTTP-like status of 400 or more is mapped as a real status would be. Otherwise the
        // error type decides. Example: {"type":"error","error":{"type":"overloaded_error"}} with
        // no status gives E1012.
        val code = if (status >= 400) mapHttp(status) else when (type) {
            "overloaded_error", "api_error", "server_error" -> "E1012"
            "rate_limit_error" -> "E1006"
            "authentication_error", "permission_error" -> "E1002"
            else -> "E1000"
        }
        // The note is just the code; the provider's message text is not kept.
        return Result(false, code = code, note = code)
    }

    /**
     * "ollama" uses the same path as the default. Only gemini puts the model into the URL.
     */
    private fun buildUrl(p: ProviderConfig, model: String, protocol: String): String {
        val base = p.baseUrl.trimEnd('/')
        return when (protocol) {
            "ollama" -> "$base/chat/completions"
            "gemini" -> "${versionBase(base, "v1beta")}/models/$model:generateContent"
            "anthropic" -> "${versionBase(base, "v1")}/messages"
            else -> "$base/chat/completions"
        }
    }

    /**
     * Prevents a doubled version segment. Example: ".../v1" stays as is, while ".../api" becomes
     * ".../api/v1".
     */
    private fun versionBase(base: String, version: String) =
        if (base.endsWith("/$version")) base else "$base/$version"

    /**
     * 按「供应商配置 + 模型 + 凭据哈希」缓存模型输出上限，五分钟内复用。
     */
    private fun modelOutputLimit(p: ProviderConfig, key: String, model: String, epoch: Long): Int? {
        // A base URL that cannot be parsed gives a null host and skips the fixed-limit shortcut.
        val host = runCatching { URI(p.baseUrl).host }.getOrNull()
        // These models get a fixed limit with no cache and no network call. The host must match
        // exactly, including case.
        if (host == "api.deepseek.com" && model in setOf("deepseek-flash", "deepseek-v4-flash", "deepseek-v4-pro")) return 384 * 1024
        val cacheKey = ModelLimitKey(p, model, key.hashCode())
        // Each cache key gets one entry, and that entry is the lock. Callers for the same key
        // queue up and share one lookup, while other keys go on in parallel.
        val entry = modelLimits.computeIfAbsent(cacheKey) { ModelLimitEntry() }
        synchronized(entry) {
            // Checked inside the lock, because a caller may have waited there while the app
            // changed state.
            if (!isCurrentEpoch(epoch)) return null
            val now = System.nanoTime()
            // Uses nanoTime, so wall-clock changes do not matter. A cached null is also reused, so
            // a failed lookup is not retried for five minutes.
            if (entry.checkedAt != 0L && now - entry.checkedAt < MODEL_LIMIT_CACHE_NANOS) return entry.limit
            val base = p.baseUrl.trimEnd('/')
            // Drops a "models/" prefix so the path segment is not doubled. URLEncoder encodes
            // spaces as "+", which is wrong in a path, so they become %20. Example: "my model"
            // becomes "my%20model".
            val encodedModel = URLEncoder.encode(model.removePrefix("models/"), "UTF-8").replace("+", "%20")
            val url = when (p.protocol) {
                "anthropic" -> "${versionBase(base, "v1")}/models/$encodedModel"
                "gemini" -> "${versionBase(base, "v1beta")}/models/$encodedModel"
                else -> "$base/models/$encodedModel"
            }
            val metadata = fetchModelMetadata(url, p, key, epoch)
            // A stale result is neither cached nor returned, so the entry keeps its old value.
            if (!isCurrentEpoch(epoch)) return null
            // Reads the field for each protocol. OpenAI-style falls back from max_output_tokens to
            // max_completion_tokens. A missing or non-positive value becomes null.
            val limit = metadata?.let {
                when (p.protocol) {
                    "anthropic" -> it.optInt("max_tokens")
                    "gemini" -> it.optInt("outputTokenLimit")
                    else -> it.optInt("max_output_tokens", it.optInt("max_completion_tokens"))
                }.takeIf { value -> value > 0 }
            }
            entry.limit = limit
            entry.checkedAt = System.nanoTime()
            return limit
        }
    }

    /**
     * GET with 5 s timeouts. Returns null on a non-2xx status, IO or JSON errors, or a stale
     * epoch, so the caller falls back to no limit.
     */
    private fun fetchModelMetadata(url: String, provider: ProviderConfig, key: String, epoch: Long): JSONObject? {
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"; connectTimeout = 5_000; readTimeout = 5_000
            when (provider.protocol) {
                "anthropic" -> { setRequestProperty("x-api-key", key); setRequestProperty("anthropic-version", "2023-06-01") }
                "gemini" -> setRequestProperty("x-goog-api-key", key)
                else -> setRequestProperty("Authorization", "Bearer $key")
            }
            provider.advanced.customHeaders.forEach { (name, value) -> setRequestProperty(name, value) }
        }
        val context = AiRequestContext.current()
        return try {
            // Registered like a chat connection, so a context stop or a background switch can cut
            // the lookup short.
            context?.let { managedConnections[connection] = it; it.register(connection, { disconnectExecutor.execute(connection::disconnect) }) }
            connections.add(connection); context?.awaitForeground { isForeground() }
            // The epoch is checked before responseCode, which is what sends the request.
            if (isCurrentEpoch(epoch) && connection.responseCode in 200..299)
                JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
            else null
        } catch (_: IOException) { null } catch (_: JSONException) { null } finally {
            connections.remove(connection); managedConnections.remove(connection); context?.unregister(connection)
            connection.disconnect()
        }
    }

    /**
     * Builds the OpenAI-style body. Assistant tool calls and tool result ids are copied onto their
     * messages.
     */
    internal fun openAiBody(model: String, messages: List<AiMessage>, image: String?, temp: Double, maxTokens: Int?, stream: Boolean, adv: com.quadabex.study.data.AdvancedOptions): JSONObject {
        val arr = JSONArray()
        messages.forEachIndexed { i, m ->
            val obj = JSONObject().put("role", m.role)
            if (m.toolCalls.isNotEmpty()) obj.put("tool_calls", JSONArray(m.toolCalls.map { it.json() }))
            if (m.toolCallId != null) obj.put("tool_call_id", m.toolCallId)
            // The image is attached only when the last message is from the user. Otherwise no
            // message carries it.
            if (image != null && i == messages.lastIndex && m.role == "user") {
                val parts = JSONArray()
                parts.put(JSONObject().put("type", "text").put("text", m.content))
                // Always labelled JPEG in a data URL, whatever bytes were encoded.
                parts.put(JSONObject().put("type", "image_url").put("image_url", JSONObject().put("url", "data:image/jpeg;base64,$image")))
                obj.put("content", parts)
            } else {
                obj.put("content", m.content)
                // Earlier reasoning is sent back only for assistant messages, and only when
                // thinkingSend is on.
                if (adv.thinkingSend && m.role == "assistant" && !m.thinking.isNullOrBlank())
                    obj.put("reasoning_content", m.thinking)
            }
            arr.put(obj)
        }
        val j = JSONObject().put("model", model).put("messages", arr).put("temperature", temp).put("stream", stream)
        if (maxTokens != null) j.put("max_tokens", maxTokens)
        // enable_thinking is added only when deepThinking is on; it is never sent as false.
        if (adv.deepThinking) j.put("enable_thinking", true)
        // Asks for usage in the stream, which the usageKnown check in streamResponse relies on.
        if (stream) j.put("stream_options", JSONObject().put("include_usage", true))
        return j
    }

    /**
     * All system messages are joined into the top-level system field and the rest are sent as
     * turns. Tool-call data is not copied.
     */
    private fun anthropicBody(model: String, messages: List<AiMessage>, image: String?, temp: Double, maxTokens: Int?, stream: Boolean): JSONObject {
        val system = messages.filter { it.role == "system" }.joinToString("\n") { it.content }
        val turns = messages.filter { it.role != "system" }
        val arr = JSONArray()
        turns.forEachIndexed { i, m ->
            val content: Any = if (image != null && i == turns.lastIndex && m.role == "user") {
                JSONArray()
                    .put(JSONObject().put("type", "image").put("source",
                        JSONObject().put("type", "base64").put("media_type", "image/jpeg").put("data", image)))
                    .put(JSONObject().put("type", "text").put("text", m.content))
            } else m.content
            arr.put(JSONObject().put("role", m.role).put("content", content))
        }
        // stream is added only when true, and max_tokens only when known. The caller blocks the
        // null case earlier unless custom params supply it.
        val j = JSONObject().put("model", model).put("temperature", temp).put("messages", arr)
        if (maxTokens != null) j.put("max_tokens", maxTokens)
        if (system.isNotBlank()) j.put("system", system)
        if (stream) j.put("stream", true)
        return j
    }

    /**
     * Roles become "model" for assistant and "user" for everything else, tool messages included.
     * Each turn puts its text part before any image.
     */
    private fun geminiBody(messages: List<AiMessage>, image: String?, temp: Double, maxTokens: Int?): JSONObject {
        val arr = JSONArray()
        val turns = messages.filter { it.role != "system" }
        turns.forEachIndexed { i, m ->
            val parts = JSONArray().put(JSONObject().put("text", m.content))
            if (image != null && i == turns.lastIndex && m.role == "user")
                parts.put(JSONObject().put("inline_data",
                    JSONObject().put("mime_type", "image/jpeg").put("data", image)))
            arr.put(JSONObject().put("role", if (m.role == "assistant") "model" else "user").put("parts", parts))
        }
        // Temperature always goes into generationConfig. Merged custom params can add to it or
        // override it.
        val generation = JSONObject().put("temperature", temp)
        if (maxTokens != null) generation.put("maxOutputTokens", maxTokens)
        val j = JSONObject().put("contents", arr).put("generationConfig", generation)
        // System messages are joined with newlines into systemInstruction instead of being sent as
        // turns.
        val system = messages.filter { it.role == "system" }.joinToString("\n") { it.content }
        if (system.isNotBlank())
            j.put("systemInstruction", JSONObject().put("parts", JSONArray().put(JSONObject().put("text", system))))
        return j
    }

    /**
     * Invalid or blank custom params are ignored. Each other top-level key is written into the
     * body.
     */
    private fun mergeCustomParams(body: JSONObject, raw: String) {
        if (raw.isBlank()) return
        val extra = runCatching { JSONObject(raw) }.getOrNull() ?: return
        val keys = extra.keys()
        while (keys.hasNext()) {
            val k = keys.next()
            // 自定义参数在构造请求体之后合并，可覆盖 max_tokens / maxOutputTokens 等字段；
            // 以下保留字段不覆盖。
            if (k in setOf("messages", "contents", "model", "tools", "tool_choice", "stream")) continue
            // generationConfig is merged key by key instead of replaced. Example: a body with
            // temperature and extra {"topP":0.9} keeps temperature and gains topP.
            if (k == "generationConfig" && extra.optJSONObject(k) != null) {
                val base = body.optJSONObject(k) ?: JSONObject()
                val extraGeneration = extra.getJSONObject(k)
                val generationKeys = extraGeneration.keys()
                while (generationKeys.hasNext()) {
                    val generationKey = generationKeys.next(); base.put(generationKey, extraGeneration.get(generationKey))
                }
                body.put(k, base)
            } else body.put(k, extra.get(k))
        }
    }

    /** 各协议的完成原因。*/
    private fun finishReasonOf(protocol: String, response: JSONObject): String? = when (protocol) {
        "anthropic" -> response.optText("stop_reason") ?: response.optJSONObject("delta")?.optText("stop_reason")
        "gemini" -> response.optJSONArray("candidates")?.optJSONObject(0)?.optText("finishReason")
        else -> response.optJSONArray("choices")?.optJSONObject(0)?.optText("finish_reason")
    }

    /** 已知的输出截断类终止原因；其他 finish_reason 不视为截断。*/
    private fun isOutputLimit(reason: String?): Boolean = reason in setOf(
        "length", "max_tokens", "MAX_TOKENS", "model_context_window_exceeded",
    )

    /**
     * The anthropic branch joins all non-thinking content blocks, the gemini branch joins all
     * non-thought parts, and the others read the first choice's message content.
     */
    private fun parseFull(protocol: String, r: JSONObject): String = when (protocol) {
        "anthropic" -> (r.optJSONArray("content") ?: JSONArray()).let { arr ->
            (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
                .filter { it.optString("type") != "thinking" }
                .mapNotNull { rawText(it, "text") }.joinToString("")
        }
        "gemini" -> (r.optJSONArray("candidates")?.optJSONObject(0)?.optJSONObject("content")?.optJSONArray("parts") ?: JSONArray()).let { arr ->
            (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
                .filterNot { it.optBoolean("thought", false) }.mapNotNull { rawText(it, "text") }.joinToString("")
        }
        else -> contentText(r.optJSONArray("choices")?.optJSONObject(0)?.optJSONObject("message")?.opt("content"))
    }

    /**
     * Anthropic text comes only from content_block_delta events that are not thinking. Gemini
     * reads only the first part of the first candidate.
     */
    private fun parseDelta(protocol: String, r: JSONObject): String? = when (protocol) {
        "anthropic" -> if (r.optString("type") != "content_block_delta" ||
            r.optJSONObject("delta")?.optString("type") == "thinking_delta") null
        else rawText(r.optJSONObject("delta"), "text")
        "gemini" -> r.optJSONArray("candidates")?.optJSONObject(0)?.optJSONObject("content")
            ?.optJSONArray("parts")?.optJSONObject(0)?.takeIf { !it.optBoolean("thought") }?.let { rawText(it, "text") }
        else -> contentText(r.optJSONArray("choices")?.optJSONObject(0)?.optJSONObject("delta")?.opt("content"))
    }

    /**
     * Accepts a plain string or an array of parts. Example:
     * [{"type":"text","text":"a"},{"type":"image"},{"type":"output_text","text":"b"}] gives "ab".
     */
    private fun contentText(content: Any?): String = when (content) {
        is String -> content
        is JSONArray -> (0 until content.length()).joinToString("") {
            content.optJSONObject(it)?.takeIf { item -> item.optString("type") in listOf("text", "output_text") }?.optText("text").orEmpty()
        }
        else -> ""
    }

    /**
     * Only real strings count. Numbers and JSON null give null, not "null".
     */
    private fun rawText(obj: JSONObject?, key: String): String? = obj?.opt(key) as? String

    /**
     * The anthropic branch reads thinking_delta events. Any other protocol checks
     * reasoning_content and then reasoning in the first choice's delta.
     */
    private fun parseThinkingDelta(protocol: String, r: JSONObject): String? = when (protocol) {
        "anthropic" -> if (r.optString("type") != "content_block_delta")
            null else r.optJSONObject("delta")?.takeIf { it.optString("type") == "thinking_delta" }?.let { rawText(it, "thinking") }
        else -> r.optJSONArray("choices")?.optJSONObject(0)?.optJSONObject("delta")?.let { d ->
            rawText(d, "reasoning_content") ?: rawText(d, "reasoning")
        }
    }

    /**
     * Anthropic thinking blocks and gemini thought parts are joined in order. OpenAI-style reads
     * reasoning_content, then reasoning, from the message.
     */
    private fun parseThinking(protocol: String, r: JSONObject): String = when (protocol) {
        "anthropic" -> (r.optJSONArray("content") ?: JSONArray()).let { arr ->
            (0 until arr.length()).joinToString("") {
                arr.optJSONObject(it).let { item -> if (item?.optString("type") == "thinking") item.optText("thinking") ?: "" else "" }
            }
        }
        "gemini" -> (r.optJSONArray("candidates")?.optJSONObject(0)?.optJSONObject("content")?.optJSONArray("parts") ?: JSONArray()).let { arr ->
            (0 until arr.length()).joinToString("") {
                arr.optJSONObject(it).let { part -> if (part?.optBoolean("thought", false) == true) part.optText("text") ?: "" else "" }
            }
        }
        else -> r.optJSONArray("choices")?.optJSONObject(0)?.optJSONObject("message")?.let { m ->
            m.optText("reasoning_content") ?: m.optText("reasoning")
        } ?: ""
    }

    /**
     * Missing usage gives 0 to 0. OpenAI-style prefers the prompt/completion names and falls back
     * to input/output names.
     */
    private fun usageOf(protocol: String, r: JSONObject): Pair<Int, Int> = when (protocol) {
        "anthropic" -> r.optJSONObject("usage") ?: r.optJSONObject("message")?.optJSONObject("usage")
        "gemini" -> r.optJSONObject("usageMetadata")
        else -> r.optJSONObject("usage")
    }.let { u ->
        if (protocol == "anthropic") (u?.optInt("input_tokens", 0) ?: 0) to (u?.optInt("output_tokens", 0) ?: 0)
        else if (protocol == "gemini") (u?.optInt("promptTokenCount", 0) ?: 0) to (u?.optInt("candidatesTokenCount", 0) ?: 0)
        else (if (u == null) 0 else if (u.has("prompt_tokens")) u.optInt("prompt_tokens") else u.optInt("input_tokens")) to
            (if (u == null) 0 else if (u.has("completion_tokens")) u.optInt("completion_tokens") else u.optInt("output_tokens"))
    }

    /** 独立判断输入、输出两项用量是否存在；不能只凭任一侧键存在就推出另一侧也存在。*/
    private fun usagePresence(protocol: String, r: JSONObject): Pair<Boolean, Boolean> {
        // A missing usage object means neither count is known.
        val u = when (protocol) {
            "anthropic" -> r.optJSONObject("usage") ?: r.optJSONObject("message")?.optJSONObject("usage")
            "gemini" -> r.optJSONObject("usageMetadata")
            else -> r.optJSONObject("usage")
        } ?: return false to false
        // OpenAI-style presence checks only prompt_tokens and completion_tokens.
        return when (protocol) {
            "anthropic" -> usagePresenceKnown(u, "input_tokens") to usagePresenceKnown(u, "output_tokens")
            "gemini" -> usagePresenceKnown(u, "promptTokenCount") to usagePresenceKnown(u, "candidatesTokenCount")
            else -> usagePresenceKnown(u, "prompt_tokens") to usagePresenceKnown(u, "completion_tokens")
        }
    }

    /**
     * The value must be a JSON number that is zero or more. A numeric string such as "12" does not
     * count.
     */
    private fun usagePresenceKnown(u: JSONObject, key: String) =
        u.opt(key) is Number && u.optDouble(key, -1.0) >= 0.0

    /** 测试连通性用一句短提问，超时 25 秒。 */
    fun test(provider: ProviderConfig, key: String, model: String): Result {
        // 连通测试不沿用"无超时"设置。
        val testProvider = if (provider.advanced.noTimeout) provider.copy(advanced = provider.advanced.copy(noTimeout = false)) else provider
        val start = System.currentTimeMillis()
        // 未指定模型时依次回退到 modelId、默认模型。
        val effectiveModel = model.ifBlank { provider.modelId.ifBlank { provider.defaultModel } }
        // Goes through chat(), so the foreground rules, the limiter and the single rate-limit
        // retry all apply to the test.
        val r = chat(testProvider, key, effectiveModel, listOf(AiMessage("user", "回复一个字：好")), timeoutSec = 25)
        // 请求失败但已产生输出 token（tout>0）时按连通成功处理；正文为空则给出说明。
        val final = if (!r.ok && r.code == "E1008" && r.tout > 0) r.copy(
            ok = true,
            text = r.text.ifBlank { "（模型只返回了思考内容，正文为空；连通性正常）" },
            code = null
        ) else r
        return final.copy(latencyMs = System.currentTimeMillis() - start)
    }

    /** 模型列表拉取结果：ok 时 models 非空；失败时 message 为可直接展示给用户的原因 */
    data class ModelsResult(
        val ok: Boolean,
        val models: List<String> = emptyList(),
        val code: String? = null,
        val message: String? = null,
    )

    /**
     * Shares the chat limiter. A null from withPermit, meaning the epoch went stale while waiting,
     * becomes E1011 with a message the user can see.
     */
    fun listModelsResult(provider: ProviderConfig, key: String): ModelsResult {
        val epoch = requestEpoch()
        return try {
            requests.withPermit({ isCurrentEpoch(epoch) }) { fetchModels(provider, key, epoch) } ?: ModelsResult(false, code = "E1011", message = "应用回到前台后重试")
        } catch (_: InterruptedException) { Thread.currentThread().interrupt(); ModelsResult(false, code = "E1011") }
    }

    /**
     * Model listing registers only in the plain connection set, so a background switch can close
     * it but no request context controls it.
     */
    private fun fetchModels(provider: ProviderConfig, key: String, epoch: Long): ModelsResult {
        val base = provider.baseUrl.trim().trimEnd('/')
        if (base.isEmpty()) return ModelsResult(false, code = "E1001", message = "Base URL 为空")
        if (key.isBlank()) return ModelsResult(false, code = "E1001", message = "没有 API Key")
        // Adds a version segment only when none is present. Example: a gemini base ending in "/v1"
        // gives "/v1/models", and any other base gets "/v1beta/models".
        val url = when (provider.protocol) {
            "gemini" -> if (base.endsWith("/v1beta") || base.endsWith("/v1")) "$base/models" else base + "/v1beta/models"
            "anthropic" -> if (base.endsWith("/v1")) "$base/models" else "$base/v1/models"
            else -> if (base.endsWith("/models")) base else "$base/models"
        }
        var opened: HttpURLConnection? = null
        return try {
            val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"; connectTimeout = 10000; readTimeout = 20000
                when (provider.protocol) {
                    "anthropic" -> { setRequestProperty("x-api-key", key); setRequestProperty("anthropic-version", "2023-06-01") }
                    "gemini" -> setRequestProperty("x-goog-api-key", key)
                    else -> setRequestProperty("Authorization", "Bearer $key")
                }
                for ((k, v) in provider.advanced.customHeaders) setRequestProperty(k, v)
            }
            opened = conn
            connections.add(conn)
            // The epoch is checked before responseCode sends the request.
            if (!isCurrentEpoch(epoch)) return ModelsResult(false, code = "E1011")
            val code = conn.responseCode
            if (code !in 200..299) {
                // Reads the error body, falling back to the input stream. Up to 180 characters are
                // kept in the message.
                val err = runCatching { (conn.errorStream ?: conn.inputStream)?.bufferedReader()?.use { it.readText() } }.getOrNull() ?: ""
                conn.disconnect()
                return ModelsResult(false, code = mapHttp(code), message = "HTTP $code" +
                    if (err.isNotBlank()) ": " + err.take(180) else "")
            }
            val raw = conn.inputStream.bufferedReader().use { it.readText() }
            conn.disconnect()
            if (!isCurrentEpoch(epoch)) return ModelsResult(false, code = "E1011")
            val j = JSONObject(raw)
            val out = mutableListOf<String>()
            // 先读 data 数组；为空时再读 models 数组。
            j.optJSONArray("data")?.let { a ->
                for (i in 0 until a.length()) {
                    val o = a.optJSONObject(i) ?: continue
                    val id = o.optString("id")
                    if (id.isNotBlank()) out.add(id)
                }
            }
            // The models array is read only when data gave nothing. It uses name, falling back to
            // id, with the "models/" prefix removed.
            if (out.isEmpty()) j.optJSONArray("models")?.let { a ->
                for (i in 0 until a.length()) {
                    val o = a.optJSONObject(i) ?: continue
                    val name = o.optString("name").ifBlank { o.optString("id") }
                        .removePrefix("models/")
                    if (name.isNotBlank()) out.add(name)
                }
            }
            // An empty list counts as an unparseable reply and shows the first 160 characters of
            // the body. Otherwise the ids are de-duplicated and sorted.
            if (out.isEmpty()) ModelsResult(false, code = "E1008",
                message = "服务器返回了无法解析的清单: ${raw.take(160)}")
            else ModelsResult(true, models = out.distinct().sorted())
        } catch (error: Throwable) {
            // Catches every Throwable, including JSON parse errors. Timeouts give E1005 and
            // everything else gives E1011, with the exception name and message.
            ModelsResult(false, code = if (error is SocketTimeoutException) "E1005" else "E1011",
                message = "${error.javaClass.simpleName}" + (error.message?.let { ": $it" } ?: ""))
        } finally {
            // Runs on every exit and also covers the early returns above, which skip an explicit
            // disconnect.
            opened?.let { connections.remove(it); it.disconnect() }
        }
    }

    /** 成功返回模型列表，失败返回空列表 */
    fun listModels(provider: ProviderConfig, key: String): List<String> =
        listModelsResult(provider, key).models

    /**
     * NO_WRAP leaves out line breaks, so the result can be placed straight into JSON and data
     * URLs.
     */
    fun base64Of(bytes: ByteArray): String = Base64.encodeToString(bytes, Base64.NO_WRAP)

    /**
     * Status codes with no entry here, such as 400 or 418, map to ErrorCatalog.UNKNOWN_CODE.
     */
    private fun mapHttp(code: Int) = when {
        code == 401 || code == 403 -> "E1002"
        code == 429 -> "E1006"
        code == 402 -> "E1003"
        code == 404 -> "E1004"
        code in 500..599 -> "E1012"
        else -> ErrorCatalog.UNKNOWN_CODE
    }

    fun isForeground(): Boolean = foreground

    /**
     * Five minutes in nanoseconds, which is 300,000,000,000, matching System.nanoTime in
     * modelOutputLimit.
     */
    private const val MODEL_LIMIT_CACHE_NANOS = 5L * 60L * 1_000_000_000L
}
