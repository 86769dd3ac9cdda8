/*
 * Normalizes text read from org.json objects and arrays. The accessors return null for absent or
 * JSON-null entries, then trim the value and treat blank or placeholder words such as "null" or
 * "n/a" as missing.
 */
package com.quadabex.study.ai

import org.json.JSONArray
import org.json.JSONObject

fun cleanAiText(raw: String?): String? {
    val value = raw?.trim() ?: return null
    if (value.isEmpty()) return null
    // Matching is case-insensitive, so "None" or "NULL" also become null; the quoted entry catches
    // a literal null wrapped in quotes.
    return when (value.lowercase()) {
        "undefined", "null", "n/a", "none", "nil", "-", "\"null\"" -> null
        else -> value
    }
}

fun JSONObject.optText(key: String): String? {
    if (!has(key) || isNull(key)) return null
    return cleanAiText(optString(key))
}

fun JSONArray.optTextAt(index: Int): String? {
    if (index !in 0 until length() || isNull(index)) return null
    return cleanAiText(optString(index))
}

fun JSONArray.textList(): List<String> = buildList(length()) {
    for (index in 0 until length()) {
        // Missing entries are dropped, so the list can be shorter than the array.
        optTextAt(index)?.let(::add)
    }
}
