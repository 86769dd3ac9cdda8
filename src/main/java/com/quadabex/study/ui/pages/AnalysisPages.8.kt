package com.quadabex.study.ui.pages

import android.graphics.Paint
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.quadabex.study.ai.optText
import com.quadabex.study.ai.optTextAt
import com.quadabex.study.data.Subject
import com.quadabex.study.ui.theme.Dimens
import com.quadabex.study.ui.theme.Shapes
import com.quadabex.study.ui.theme.TextSizes
import org.json.JSONArray
import org.json.JSONObject

// State readers and writers used by the KP map screen.
internal fun readIntState(state: MutableIntState): Int = state.intValue

private fun readSubjectsState(state: MutableState<List<Subject>>): List<Subject> {
    return state.value
}

private fun readStringState(state: MutableState<String>): String {
    return state.value
}

private fun readKpTreeRows(state: MutableState<List<KpTreeRowData>>): List<KpTreeRowData> {
    return state.value
}

internal fun readStringSet(state: MutableState<Set<String>>): Set<String> {
    return state.value
}

private fun readBooleanState(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeBooleanState(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readStringStateAgain(state: MutableState<String>): String {
    return state.value
}

@Composable
private fun LegendDot(label: String, color: Color) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.padding(end = Dimens.S2).width(Dimens.S2).height(Dimens.S2).background(color, Shapes.chip))
        Text(label, fontSize = TextSizes.note, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

private fun wrapText(text: String, paint: Paint, maxWidth: Float): List<String> {
    val lines = mutableListOf<String>()
    text.split("\n").forEach { paragraph ->
        if (paragraph.isEmpty()) { lines.add(""); return@forEach }
        val b = StringBuilder()
        for (ch in paragraph) {
            b.append(ch)
            // The length check keeps at least one character on every line, so a single glyph wider
            // than maxWidth still goes out alone instead of producing an empty line. With room for
            // three characters, "abcd" wraps to "abc" and "d".
            if (b.length > 1 && paint.measureText(b.toString()) > maxWidth) {
                // The character that overflowed is moved to start the next line.
                val last = b[b.length - 1]; b.deleteCharAt(b.length - 1)
                lines.add(b.toString()); b.clear(); b.append(last)
            }
        }
        if (b.isNotEmpty()) lines.add(b.toString())
    }
    return if (lines.isEmpty()) listOf("") else lines
}

/** options JSON -> "A. 选项" 行列表 */
private fun parseOptionLines(raw: String): List<String> {
    if (raw.isBlank()) return emptyList()
    return try {
        val arr = JSONArray(raw)
        buildList {
            for (i in 0 until arr.length()) {
                // Non-object entries and entries with blank content are skipped. Malformed JSON
                // yields an empty list.
                val o = arr.optJSONObject(i) ?: continue
                val c = o.optText("content").orEmpty()
                if (c.isBlank()) continue
                val k = o.optText("key").orEmpty()
                // Options without a key get a bullet instead of a letter prefix.
                add(if (k.isBlank()) "· $c" else "$k. $c")
            }
        }
    } catch (e: Exception) { emptyList() }
}

/** steps JSON -> "标题：内容" 行列表 */
private fun parseStepLines(raw: String?): List<String> {
    if (raw.isNullOrBlank()) return emptyList()
    return try {
        val arr = JSONArray(raw)
        buildList {
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i)
                if (o == null) {
                    // Entries that are not objects are taken as plain step text.
                    arr.optTextAt(i)?.let { add(it) }
                    continue
                }
                val t = o.optText("title").orEmpty()
                val c = o.optText("content").orEmpty()
                // Blank parts are dropped before joining, so a step with only a title or only
                // content gets no dangling colon.
                val line = listOf(t, c).filter { it.isNotBlank() }.joinToString("：")
                if (line.isNotBlank()) add(line)
            }
        }
    } catch (e: Exception) { emptyList() }
}
