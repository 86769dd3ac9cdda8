package com.quadabex.study.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.quadabex.study.diagram.QuestionDiagrams

import org.json.JSONArray
import org.json.JSONObject

/**
 * Parse serialized options into [QuestionOption] rows. Supports object form
 * `[{"key":"A","content":"..."}]` and plain string form `["...", ...]`.
 * Options with blank content are dropped; malformed input yields an empty list.
 */
fun parseQuestionOptions(raw: String): List<QuestionOption> {
    if (raw.isBlank()) return emptyList()
    // JSONArray throws on any text that isn't an array, including a JSON object. The whole list
    // then becomes empty rather than partly parsed.
    return runCatching {
        val arr = JSONArray(raw)
        buildList {
            for (i in 0 until arr.length()) {
                // Elements that are neither objects nor strings, such as numbers, nulls or nested
                // arrays, are skipped. A missing "key" or "content" reads as "", and the
                // blank-content filter then drops that option without renumbering keys.
                when (val item = arr.opt(i)) {
                    is JSONObject -> add(
                        QuestionOption(
                            key = item.optString("key", ""),
                            content = item.optString("content", "")
                        )
                    )
                    is String -> add(QuestionOption(key = "", content = item))
                }
            }
        }.filter { it.content.isNotBlank() }
    }.getOrDefault(emptyList())
}

/**
 * Renders one question: stem (via [StemText]), diagrams, and options.
 * Option labels live outside [StemText], so a label such as "A." is always
 * rendered as plain text. Callers may supply [optionRow] to lay out each option
 * themselves, using the provided content renderer.
 */
@Composable
fun QuestionContent(
    data: QuestionContentData,
    modifier: Modifier = Modifier,
    stemStyle: TextStyle = TextStyle(fontSize = 16.sp, lineHeight = 28.sp),
    optionStyle: TextStyle = stemStyle,
    optionsTitle: String? = null,
    optionRow: (@Composable (option: QuestionOption, render: @Composable (Modifier) -> Unit) -> Unit)? = null,
    onOptionClick: ((QuestionOption) -> Unit)? = null
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Stem with figures
        if (data.stem.isNotBlank()) {
            StemText(text = data.stem, figures = data.figures, style = stemStyle)
        }

        // Diagrams described by JSON
        if (data.diagramsJson.isNotBlank()) {
            QuestionDiagrams(diagramsJson = data.diagramsJson)
        }

        // Options — label column (min width) + content. The label text
        // sits outside StemText, so the '·' fallback / key letter always renders.
        if (data.options.isNotEmpty()) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The title appears only when at least one option survives parsing.
                if (optionsTitle != null) {
                    Text(optionsTitle, style = optionStyle, fontWeight = FontWeight.SemiBold)
                }
                // The renderer is built per option, so the click callback receives this option.
                // With no onOptionClick, StemText gets a null onClick.
                data.options.forEach { option ->
                    val renderContent: @Composable (Modifier) -> Unit = { rowModifier ->
                        StemText(
                            text = option.content,
                            style = optionStyle,
                            figures = data.figures,
                            modifier = rowModifier,
                            onClick = onOptionClick?.let { cb -> { cb(option) } }
                        )
                    }
                    // A custom row replaces the default row entirely, so the caller must draw the
                    // label itself.
                    if (optionRow != null) {
                        optionRow(option, renderContent)
                    } else {
                        Row(
                            modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            // A minimum width of 28dp keeps content aligned whether the label is
                            // "· " or "A. ". Longer keys widen the label.
                            Text(
                                text = if (option.key.isBlank()) "· " else "${option.key}. ",
                                style = optionStyle,
                                fontWeight = FontWeight.Medium,
                                modifier = Modifier.widthIn(min = 28.dp)
                            )
                            // Weight gives the content the width left after the label, so long
                            // content wraps beside it.
                            renderContent(Modifier.weight(1f))
                        }
                    }
                }
            }
        }
    }
}

/** 一道题的展示数据：题干、选项、插图（按序号）与结构化题图 JSON。 */
data class QuestionContentData(
    val stem: String,
    val options: List<QuestionOption> = emptyList(),
    val figures: Map<Int, String> = emptyMap(),
    val diagramsJson: String = "",
)
