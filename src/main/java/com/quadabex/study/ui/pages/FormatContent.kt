/*
 * Shows the output format choice between PDF and long image, with a hint that follows the
 * selection.
 */
package com.quadabex.study.ui.pages

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.quadabex.study.ui.components.Hint

internal class FormatContent(
    private val formatIdx: MutableIntState,
    private val notice: MutableState<String?>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        val onFormatIndexChange = remember { FormatSelector(formatIdx, notice) }
        SegRow(listOf("PDF", "长图"), formatIdx.intValue, onFormatIndexChange)
        // Index 1 is the long image option; its hint says export still produces an A4 PDF.
        Hint(if (formatIdx.intValue == 1) "长图暂未开放；[开始导出] 仍会生成 A4 PDF"
        else "A4 竖版 PDF，可直接打印或发送")
    }
}
