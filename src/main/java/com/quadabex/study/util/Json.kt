/*
 * Lenient org.json wrappers. strArray returns an empty list and obj returns null on blank or
 * malformed input instead of throwing. arrayToString writes the form that strArray reads.
 */
package com.quadabex.study.util

import org.json.JSONArray
import org.json.JSONObject

object Json {
    /** 把 `["a","b"]` 解析成列表，跳过空项与 "null"；解析失败时返回空列表 */
    fun strArray(raw: String?): List<String> {
        if (raw.isNullOrBlank()) return emptyList()
        return try {
            val arr = JSONArray(raw)
            (0 until arr.length()).mapNotNull { if (arr.isNull(it)) null else arr.optString(it).trim().takeIf { s -> s.isNotEmpty() && s != "null" } }
        } catch (e: Exception) {
            emptyList()
        }
    }

    fun arrayToString(items: List<String>): String {
        val arr = JSONArray()
        items.forEach { arr.put(it) }
        return arr.toString()
    }

    fun obj(raw: String?): JSONObject? = try {
        // Valid JSON that is not an object, such as an array, also ends up null.
        if (raw.isNullOrBlank()) null else JSONObject(raw)
    } catch (e: Exception) {
        null
    }
}
