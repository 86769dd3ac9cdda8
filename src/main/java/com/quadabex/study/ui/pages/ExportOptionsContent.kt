/*
 * Renders the export option controls inside a column: answer and analysis switches, a blank-line
 * slider, a three-way font size choice and a header/footer switch. Each control reads its value
 * from a state holder passed in and writes changes back through a small callback object. The
 * caller that owns the holders therefore sees every change.
 */
package com.quadabex.study.ui.pages

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.quadabex.study.ui.components.SpacerS
import com.quadabex.study.ui.theme.TextSizes

internal class ExportOptionsContent(
    private val includeAnswer: MutableState<Boolean>,
    private val includeAnalysis: MutableState<Boolean>,
    private val blankLines: MutableIntState,
    private val fontIdx: MutableIntState,
    private val headerFooter: MutableState<Boolean>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        // remember has no key, so it keeps one callback instance across recompositions, holding
        // the holder captured at first composition.
        val onIncludeAnswerChange = remember { IncludeAnswerToggle(includeAnswer) }
        SwitchRow("含答案", checked = includeAnswer.value, onCheckedChange = onIncludeAnswerChange,
            sub = "在题目下方给出参考答案")
        val onIncludeAnalysisChange = remember { IncludeAnalysisToggle(includeAnalysis) }
        SwitchRow("含解析", checked = includeAnalysis.value, onCheckedChange = onIncludeAnalysisChange,
            sub = "默认关闭，让版面更像卷子；无解析时显示「暂无解析」")
        SpacerS(6)
        Text("作答留白：${blankLines.intValue} 行", fontSize = TextSizes.body)
        val onSpeedChange = remember { BlankLinesSlider(blankLines) }
        // steps = 11 splits 0..12 into 13 stops, one per whole line, matching the clamp in
        // BlankLinesSlider.
        Slider(value = blankLines.intValue.toFloat(), onValueChange = onSpeedChange,
            valueRange = 0f..12f, steps = 11)
        SpacerS(6)
        Text("字号", fontSize = TextSizes.body)
        val onThemeIndexChange = remember { FontSizeSelector(fontIdx) }
        SegRow(listOf("小", "标准", "大"), fontIdx.intValue, onThemeIndexChange)
        SpacerS(6)
        val onHeaderFooterChange = remember { HeaderFooterToggle(headerFooter) }
        SwitchRow("页眉页脚", checked = headerFooter.value, onCheckedChange = onHeaderFooterChange,
            sub = "日期 / 页码 / 仅供个人学习使用")
    }
}
