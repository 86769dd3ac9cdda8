package com.quadabex.study.ui.pages

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.quadabex.study.data.Question
import com.quadabex.study.ui.components.Hint
import com.quadabex.study.ui.components.StemText

class QuestionStemContent(
    private val q: Question,
) {
    @Composable
    fun ColumnScope.Content() {
        // Use the plain stem when the rich one is blank; image-only questions get a placeholder
        val stem = q.stem.ifBlank { q.stemPlain }
        StemText(text = stem.ifBlank { "[图片题]" }, maxLines = 2, selectable = false)
        // Mastery is shown out of a fixed 4 and wrongCount as-is; neither value is clamped here.
        Hint("${q.subjectName} · 错过 ${q.wrongCount} 次 · 掌握度 ${q.mastery}/4")
    }
}
