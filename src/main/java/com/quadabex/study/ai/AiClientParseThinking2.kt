package com.quadabex.study.ai

import org.json.JSONArray

/**
 * Missing entries, or parts without thought=true, contribute an empty string.
 */
class AiClientParseThinking2(private val parts: JSONArray) : (Int) -> CharSequence { override fun invoke(i: Int): CharSequence { val p = parts.optJSONObject(i) ?: return ""; return if (p.optBoolean("thought", false)) optText(p, "text") ?: "" else "" } } // thought=true 的 part 取 text 字段
