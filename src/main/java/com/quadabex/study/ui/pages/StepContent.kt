/*
 * Draws one solution step into the caller's Column: a semibold heading, then optional body text
 * and an optional formula, both rendered through StemText.
 */
package com.quadabex.study.ui.pages

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.quadabex.study.ui.components.StemText
import com.quadabex.study.ui.theme.Dimens
import com.quadabex.study.ui.theme.TextSizes

/** 分步解题里的一步：标题 + 正文 + 可选公式（公式未用 $ 界定则自动包成块级）。 */
@Composable
internal fun ColumnScope.StepContent(step: StepUi) {
    // A blank title drops the " · " separator, so the heading shows only the step label and
    // number.
    Text("步骤 ${step.index}" + if (step.title.isBlank()) "" else " · ${step.title}", fontSize = TextSizes.body, fontWeight = FontWeight.SemiBold)
    // The body is passed with selectable = false, while the formula below uses StemText's default.
    if (step.content.isNotBlank()) StemText(step.content, style = TextStyle(fontSize = TextSizes.aux, lineHeight = 22.sp), modifier = Modifier.padding(top = Dimens.s1), selectable = false)
    if (step.formula.isNotBlank()) {
        val f = step.formula.trim()
        // A trimmed formula that already starts with $, \[ or \( is kept as is; otherwise it is
        // wrapped in $$, so x^2 becomes $$x^2$$.
        val tex = if (f.startsWith("\$") || f.startsWith("\\[") || f.startsWith("\\(")) f else "\$\$$f\$\$"
        StemText(tex, style = TextStyle(fontSize = TextSizes.aux, lineHeight = 22.sp), modifier = Modifier.padding(top = Dimens.s1))
    }
}
