package com.quadabex.study.ai

import org.json.JSONArray

/**
 * Missing or non-object entries, or other block types, contribute an empty string.
 */
class AiClientParseThinking1(private val arr: JSONArray) : (Int) -> CharSequence { override fun invoke(i: Int): CharSequence { val b = arr.optJSONObject(i) ?: return ""; return if (b.optString("type") == "thinking") optText(b, "thinking") ?: "" else "" } } // type=thinking 的块取 thinking 字段
