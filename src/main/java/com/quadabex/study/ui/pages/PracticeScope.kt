/*
 * Carries the scope of a practice request and serializes it to a JSON object string through
 * org.json.
 */
package com.quadabex.study.ui.pages

import org.json.JSONArray
import org.json.JSONObject

internal data class PracticeScope(
    val subjectId: String,
    val subject: String,
    val kpNames: List<String>,
    val wpTitles: List<String>,
    val count: Int,
    val difficulty: String,
    val typeCodes: List<String>,
    val ref: String,
) {
    /**
     * JSON keys differ from property names: kpNames becomes kps, wpTitles becomes weakPoints and
     * typeCodes becomes types. source is supplied by the caller, and ref is written only when it
     * is non-blank.
     */
    fun toJson(source: String): String {
        val data = JSONObject()
        data.put("subjectId", subjectId)
        data.put("subject", subject)
        data.put("kps", JSONArray(kpNames))
        data.put("weakPoints", JSONArray(wpTitles))
        data.put("count", count)
        data.put("difficulty", difficulty)
        data.put("types", JSONArray(typeCodes))
        data.put("source", source)
        if (ref.isNotBlank()) data.put("ref", ref)
        return data.toString()
    }
}
