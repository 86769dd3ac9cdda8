/*
 * Converts generated questions to and from JSON objects, validating on the way in. decode enforces
 * content rules and normalizes fields. outcome wraps decode so that any malformed or invalid
 * stored outcome yields null.
 */
package com.quadabex.study.review

import com.quadabex.study.ai.GenQuestion
import com.quadabex.study.diagram.DiagramSpec
import org.json.JSONArray
import org.json.JSONObject

object VariantCodec {
    /**
     * Unparsable optionsJson becomes an empty array, and a blank diagramsJson becomes an empty
     * array.
     */
    fun encode(q: GenQuestion): JSONObject = JSONObject().put("stem",q.stem).put("options",runCatching{JSONArray(q.optionsJson)}.getOrElse{JSONArray()}).put("answer",q.answer).put("solution",q.solution).put("type",q.type).put("kp",JSONArray(q.kp)).put("difficulty",q.difficulty).put("diagrams",JSONArray(q.diagramsJson.ifBlank{"[]"}))
    /**
     * Rejects a blank stem or answer, a stem over 16,000 characters, or a stem that needs a
     * diagram (need_diagram or a figure-reference phrase) but has none. kp is trimmed and
     * deduplicated; difficulty is clamped, so 7 becomes 5.
     */
    fun decode(o: JSONObject): GenQuestion { val stem=o.getString("stem").trim(); val answer=o.getString("answer").trim(); require(stem.isNotEmpty()&&stem.length<=16_000&&answer.isNotBlank()); val diagrams=o.optJSONArray("diagrams")?.toString()?:"[]"; DiagramSpec.parseForGeneration(diagrams); require(!(o.optBoolean("need_diagram")||stem.contains("如图|图中|下图".toRegex()))||JSONArray(diagrams).length()>0); val arr=o.getJSONArray("kp"); return GenQuestion(stem,o.optJSONArray("options")?.toString().orEmpty(),answer,o.optString("solution"),o.optString("type","short"),(0 until arr.length()).map{arr.getString(it).trim()}.filter{it.isNotBlank()}.distinct(),o.optInt("difficulty",3).coerceIn(1,5),diagrams) }
    /**
     * A missing question object leaves question null.
     */
    fun outcome(raw: String): VariantOutcome? = runCatching { val o=JSONObject(raw); VariantOutcome(o.optJSONObject("question")?.let(::decode),o.optString("reason"),o.optInt("rejected"),o.optInt("retries")) }.getOrNull()
}
