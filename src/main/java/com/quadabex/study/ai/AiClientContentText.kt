package com.quadabex.study.ai

import org.json.JSONArray

/**
 * value must be a JSONArray; only text or output_text parts contribute text.
 */
class AiClientContentText(private val value: Any) : (Int) -> CharSequence { override fun invoke(i: Int): CharSequence { val p = (value as JSONArray).optJSONObject(i); return if (p?.optString("type") in listOf("text", "output_text")) AiClient.rawText(p, "text").orEmpty() else "" } }
