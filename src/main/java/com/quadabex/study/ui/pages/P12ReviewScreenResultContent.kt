/*
 * Shows the judged result of one review question: the text held in `resultNote`, then a fixed hint
 * that the grading has been saved and mastery reordered by the rules.
 */
package com.quadabex.study.ui.pages

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.quadabex.study.ui.components.Hint
import com.quadabex.study.ui.theme.TextSizes

internal class P12ReviewScreenResultContent(var resultNote: MutableState<String?>) {
    @Composable
    fun ColumnScope.Content() {
        // `resultNote` must be non-null whenever this is composed; otherwise `!!` throws.
        Text(resultNote.value!!, fontSize = TextSizes.body)
        Hint("这一题的判分已写入，掌握度按规则重排过了")
    }

}
