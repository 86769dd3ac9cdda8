package com.quadabex.study.ui.pages

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.quadabex.study.review.StudyCitation
import com.quadabex.study.ui.components.StemText
import com.quadabex.study.ui.theme.Dimens
import com.quadabex.study.ui.theme.TextSizes

// Lays out each citation with its path, stem, an expand toggle and an open button.
@Composable
private fun StudyCitationList(citations: List<StudyCitation>, onOpen: (String) -> Unit) {
    Column(
        horizontalAlignment = Alignment.Start
    ) {
        for (citation in citations) {
            // The for loop has no key(), so this state belongs to the position in the list. Keying
            // remember on the question id resets it to collapsed when a different question moves
            // into that position.
            val expanded = remember(citation.question.id) { mutableStateOf(false) }
            Column(
                modifier = Modifier.fillMaxWidth().padding(vertical = Dimens.S1)
            ) {
                Text(
                    text = citation.path.ifBlank { citation.question.subjectName },
                    color = MaterialTheme.colorScheme.primary,
                    fontSize = TextSizes.Note
                )
                StemText(
                    text = citation.question.stem,
                    maxLines = if (expanded.value) Int.MAX_VALUE else 2,
                    selectable = false
                )
                Row {
                    TextButton(onClick = { expanded.value = !expanded.value }) {
                        Text(if (expanded.value) "收起" else "展开")
                    }
                    TextButton(onClick = { onOpen(citation.question.id) }) {
                        Text("打开")
                    }
                }
            }
        }
    }
}
