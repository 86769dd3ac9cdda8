/*
 * Lets the user expand a StemText rendering of the text from a link; the open flag is remembered,
 * starts collapsed, and flips on each tap.
 */
package com.quadabex.study.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

/** 公式预览开关：展开时按题干渲染（含 LaTeX），收起时只留开关。 */
@Composable
fun LatexPreviewToggle(text: String) {
    var open by remember { mutableStateOf(false) }
    Column {
        TextLink(if (open) "收起公式预览" else "预览公式") { open = !open }
        if (open) StemText(text)
    }
}
