/*
 * Turns a model's raw text reply for one page into an OcrPageResult. parse takes the JSON out
 * through Prompts.extractJson. It then reads the "questions" array, or, when that array is
 * missing, treats the top-level object as a single question. parseQuestion validates each question
 * and builds it. Any malformed entry makes the whole page null, so no partial result is returned.
 */
package com.quadabex.study.ai

import org.json.JSONArray
import org.json.JSONObject

object OcrPageCodec {
    fun parse(raw: String, pageIndex: Int): OcrPageResult? {
        val json = Prompts.extractJson(raw) ?: return null
        val obj = runCatching { JSONObject(json) }.getOrNull() ?: return null
        val questionArray = obj.optJSONArray("questions")
        val questions = if (questionArray != null) {
            buildList {
                for (i in 0 until questionArray.length()) {
                    // buildList is inline, so this return leaves parse itself, and one bad entry
                    // discards the whole page.
                    val item = questionArray.optJSONObject(i) ?: return null
                    add(parseQuestion(item, pageIndex) ?: return null)
                }
            }
        } else {
            // Without a questions array, a blank top-level stem yields null. This holds even if
            // figures or diagrams are present.
            val fallbackStem = obj.optText("stem")?.trim().orEmpty()
            if (fallbackStem.isBlank()) return null
            listOf(parseQuestion(obj, pageIndex) ?: return null)
        }
        return OcrPageResult(pageIndex, questions)
    }

    private fun parseQuestion(item: JSONObject, pageIndex: Int): OcrPageQuestion? {
        val stem = item.optText("stem")?.trim().orEmpty()
        val figuresArray = item.optJSONArray("figures") ?: JSONArray()
        val optionsArray = item.optJSONArray("options") ?: JSONArray()
        val diagramsArray = item.optJSONArray("diagrams") ?: JSONArray()
        // stem、图、图表全空视为坏数据。
        if (stem.isBlank() && figuresArray.length() == 0 && diagramsArray.length() == 0) return null
        val figures = buildList {
            for (j in 0 until figuresArray.length()) {
                val figure = figuresArray.optJSONObject(j) ?: return null
                val box = figure.optJSONObject("bbox") ?: return null
                // Absent coordinates default to NaN. NaN fails the isFinite check below and
                // rejects the question.
                val x = box.optDouble("x", Double.NaN).toFloat()
                val y = box.optDouble("y", Double.NaN).toFloat()
                val width = box.optDouble("w", Double.NaN).toFloat()
                val height = box.optDouble("h", Double.NaN).toFloat()
                // The 1.001 limit allows small rounding. For example, x 0.6 with w 0.4005 passes,
                // while w 0.45 fails.
                val valid = x.isFinite() && y.isFinite() && width.isFinite() && height.isFinite() &&
                    x >= 0f && y >= 0f && width > 0f && height > 0f &&
                    x + width <= 1.001f && y + height <= 1.001f
                if (!valid) return null
                add(
                    OcrFigure(
                        pageIndex = pageIndex,
                        index = figure.optInt("index", j + 1).coerceAtLeast(1),
                        x = x,
                        y = y,
                        width = width,
                        height = height,
                        description = figure.optText("desc").orEmpty(),
                    ),
                )
            }
        }
        // Options are only checked here, and the array is kept as raw JSON text.
        for (k in 0 until optionsArray.length()) {
            val option = optionsArray.optJSONObject(k) ?: return null
            // key 或 content 缺失视为坏数据。
            if (option.optText("key") == null || option.optText("content") == null) return null
        }
        val number = item.optText("number")?.trim().orEmpty()
        val optionsJson = optionsArray.toString()
        val before = OcrBoundary.parse(item.optText("boundaryBefore"))
        val after = OcrBoundary.parse(item.optText("boundaryAfter"))
        // Confidence is lowercased. A missing value, or anything other than high, medium or low,
        // becomes "medium".
        val confidence = item.optText("confidence")?.lowercase()
            ?.takeIf { it in setOf("high", "medium", "low") }
            ?: "medium"
        val subjectGuess = item.optText("subjectGuess")?.trim().orEmpty()
        // 缺失/非数组 kpGuess → 空列表。
        val kpGuess = item.optJSONArray("kpGuess")?.textList().orEmpty()
        val diagramsJson = diagramsArray.toString()
        return OcrPageQuestion(
            number = number,
            stem = stem,
            optionsJson = optionsJson,
            figures = figures,
            boundaryBefore = before,
            boundaryAfter = after,
            confidence = confidence,
            subjectGuess = subjectGuess,
            kpGuess = kpGuess,
            diagramsJson = diagramsJson,
        )
    }
}
