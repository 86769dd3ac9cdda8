/*
 * Renders the diagrams attached to a question from a JSON string, parsing it once per distinct
 * string. Each diagram is shown either as a scrollable text table or as an Android view in a
 * fixed-height box, followed by a numbered caption and an enlarge button. A single piece of state
 * holds the diagram being enlarged: setting it opens a full-screen dialog, and clearing it through
 * dismissal or the close button hides the dialog. A parse failure replaces the whole section with
 * an error line.
 */
package com.quadabex.study.diagram

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

@Composable
fun QuestionDiagrams(
    diagramsJson: String,
    modifier: Modifier = Modifier
) {
    // Keyed on the string, so parsing reruns only when the JSON changes; runCatching turns a bad
    // payload into a result instead of an exception thrown during composition.
    val parsed = remember(diagramsJson) { runCatching { DiagramSpec.parse(diagramsJson) } }
    if (parsed.isFailure) {
        Text(
            "题图不可显示：${parsed.exceptionOrNull()?.message}",
            color = MaterialTheme.colorScheme.error
        )
        // Returning early means no diagrams and no dialog are composed for a failed parse.
        return
    }
    // Null means no dialog; the tap on a drawn diagram, the enlarge button, the dialog dismissal
    // and the close button in ExpandedContent all write this one value.
    val expanded = remember { mutableStateOf<DiagramSpec?>(null) }
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // The failure case has already returned here, so the default list is never used.
        parsed.getOrDefault(emptyList()).forEachIndexed { index, spec ->
            Column(Modifier.fillMaxWidth()) {
                // Tables get their own height-capped layout and are not clickable; only the button
                // below enlarges them.
                if (spec.kind == "table") {
                    DiagramTable(spec)
                } else {
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .height(280.dp)
                            .clickable { expanded.value = spec }
                    ) {
                        DiagramSurface(spec)
                    }
                }
                // Numbering is one-based, so index 0 is captioned as figure 1.
                Text(
                    "图${index + 1}：${spec.alt}",
                    style = MaterialTheme.typography.bodySmall
                )
                TextButton(onClick = { expanded.value = spec }) {
                    ButtonLabel()
                }
            }
        }
    }
    expanded.value?.let { spec ->
        Dialog(
            onDismissRequest = { expanded.value = null },
            properties = DialogProperties(usePlatformDefaultWidth = false)
        ) {
            // With the platform default width turned off, fillMaxSize lets the dialog cover the
            // whole window.
            Surface(Modifier.fillMaxSize()) {
                ExpandedContent(spec, expanded)
            }
        }
    }
}

@Composable
private fun DiagramTable(spec: DiagramSpec, modifier: Modifier = Modifier) {
    val rows = spec.data.getJSONArray("rows")
    BoxWithConstraints(
        modifier
            .fillMaxWidth()
            .heightIn(max = 520.dp)
    ) {
        // Each column of the first row gets at least 120dp; wider tables scroll horizontally.
        val width = maxOf(maxWidth, (rows.getJSONArray(0).length() * 120).dp)
        Box(
            Modifier
                .horizontalScroll(rememberScrollState())
                .verticalScroll(rememberScrollState())
        ) {
            // A fixed column width lets each Row's equal weights split it evenly: with 3 cells on
            // a 300dp screen the width is max(300, 360) = 360dp and each cell gets 120dp; with 2
            // cells it is max(300, 240) = 300dp and each cell gets 150dp.
            Column(Modifier.width(width)) {
                for (rowIndex in 0 until rows.length()) {
                    val row = rows.getJSONArray(rowIndex)
                    Row(Modifier.fillMaxWidth().padding(vertical = 5.dp)) {
                        for (cell in 0 until row.length()) {
                            Text(
                                row.getString(cell),
                                Modifier.weight(1f).padding(horizontal = 4.dp),
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                    }
                    // A divider follows every row, including the last.
                    HorizontalDivider()
                }
            }
        }
    }
}

@Composable
private fun DiagramSurface(spec: DiagramSpec) {
    // factory builds the view only once, while update runs on recomposition, so a new spec reaches
    // the existing view and invalidate asks it to redraw.
    AndroidView(
        factory = { context -> DiagramView(context, spec) },
        modifier = Modifier.fillMaxSize(),
        update = {
            it.spec = spec
            it.contentDescription = spec.alt
            it.invalidate()
        }
    )
}

/** 「放大题图」按钮文字。 */
@Composable
private fun RowScope.ButtonLabel() = QuestionDiagramLabels.lambda_1(this)

/** 全屏查看一张题图：图占满剩余高度，下方是图意与「关闭」。 */
@Composable
private fun ExpandedContent(spec: DiagramSpec, expanded: MutableState<DiagramSpec?>) {
    Column(Modifier.fillMaxSize().padding(12.dp)) {
        Box(Modifier.fillMaxWidth().weight(1f)) {
            // An enlarged table is still limited to DiagramTable's 520dp maximum height.
            if (spec.kind == "table") DiagramTable(spec) else DiagramSurface(spec)
        }
        Text(spec.alt, style = MaterialTheme.typography.bodySmall)
        // Clearing the state has the same effect as dismissing the dialog.
        TextButton(onClick = { expanded.value = null }, content = QuestionDiagramLabels.lambda_2)
    }
}
