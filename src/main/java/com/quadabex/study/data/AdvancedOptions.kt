/*
 * Turns the advanced request switches to and from a JSON string. fromJson reads each field with
 * the same default as the constructor, so missing keys and unreadable input both land on defaults.
 * toJson writes every field back and nests customHeaders as a JSON object. Both directions clamp
 * sendDelaySec into 0..10, so a value built directly out of range is still written clamped.
 */
package com.quadabex.study.data

import com.quadabex.study.util.Json
import org.json.JSONObject

/**
 * AI 请求的"高级"开关，可与一个 JSON 串互相转换。
 *
 * 默认值见 [defaults]；无法解析的 JSON 回落到默认值，sendDelaySec 限制在 0..10。
 */
data class AdvancedOptions(
    // 兼容模式
    val compatMode: Boolean = false,
    val compatTopSystem: Boolean = false,
    // 多模态
    val mainVision: Boolean = false,
    // 深度思考
    val deepThinking: Boolean = false,
    val thinkingShow: Boolean = false,      // 显示思考过程
    val thinkingSend: Boolean = false,      // 带上思考字段
    // 流式开关
    val streamOn: Boolean = true,
    val streamChar: Boolean = true,
    // 超时开关
    val noTimeout: Boolean = false,
    // 发送延迟（秒，0..10）
    val sendDelaySec: Int = 0,
    // 自定义请求头 / 自定义参数
    val customHeaders: Map<String, String> = emptyMap(),
    val customParams: String = "",
) {
    companion object {
        fun defaults() = AdvancedOptions()

        fun fromJson(raw: String?): AdvancedOptions {
            // A null result from Json.obj returns all defaults without reading any key.
            val o = Json.obj(raw) ?: return AdvancedOptions()
            val headers = mutableMapOf<String, String>()
            // When customHeaders is absent or not an object, optJSONObject gives null and headers
            // stays empty.
            o.optJSONObject("customHeaders")?.let { jo ->
                for (k in jo.keys()) headers[k] = jo.optString(k, "")
            }
            // A stored sendDelaySec of 15 becomes 10 and -3 becomes 0; a missing key falls back to
            // the constructor default, for example streamOn becomes true.
            return AdvancedOptions(
                compatMode = o.optBoolean("compatMode", false),
                compatTopSystem = o.optBoolean("compatTopSystem", false),
                mainVision = o.optBoolean("mainVision", false),
                deepThinking = o.optBoolean("deepThinking", false),
                thinkingShow = o.optBoolean("thinkingShow", false),
                thinkingSend = o.optBoolean("thinkingSend", false),
                streamOn = o.optBoolean("streamOn", true),
                streamChar = o.optBoolean("streamChar", true),
                noTimeout = o.optBoolean("noTimeout", false),
                sendDelaySec = o.optInt("sendDelaySec", 0).coerceIn(0, 10),
                customHeaders = headers,
                customParams = o.optString("customParams", ""),
            )
        }
    }

    fun toJson(): String {
        // Header pairs are copied into a fresh JSONObject, so toJson leaves customHeaders
        // unchanged.
        val headers = JSONObject().also { jo -> customHeaders.forEach { (k, v) -> jo.put(k, v) } }
        return JSONObject()
            .put("compatMode", compatMode)
            .put("compatTopSystem", compatTopSystem)
            .put("mainVision", mainVision)
            .put("deepThinking", deepThinking)
            .put("thinkingShow", thinkingShow)
            .put("thinkingSend", thinkingSend)
            .put("streamOn", streamOn)
            .put("streamChar", streamChar)
            .put("noTimeout", noTimeout)
            .put("sendDelaySec", sendDelaySec.coerceIn(0, 10))
            .put("customHeaders", headers)
            .put("customParams", customParams)
            .toString()
    }
}
