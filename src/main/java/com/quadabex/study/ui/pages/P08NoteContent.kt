/*
 * Shows a question's note either read-only or in an editor, switching on editingNoteDelegate. The
 * read-only view shows the note, or a muted placeholder when the note is blank, next to a link
 * labelled by whether a note exists. The editor binds a text field to noteDraftDelegate and offers
 * cancel and save links. Starting an edit, changing the draft, cancelling and saving are each
 * handed to small handler objects that receive the state holders they act on.
 */
package com.quadabex.study.ui.pages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.quadabex.study.data.Question
import com.quadabex.study.data.Repo
import com.quadabex.study.ui.components.TextLink
import com.quadabex.study.ui.theme.Dimens
import com.quadabex.study.ui.theme.TextSizes

import kotlinx.coroutines.CoroutineScope

@Composable
internal fun ColumnScope.P08NoteContent(
    question: Question,
    editingNoteDelegate: MutableState<Boolean>,
    noteDraftDelegate: MutableState<String>,
    scope: CoroutineScope,
    repo: Repo,
    questionId: String,
    reloadKeyDelegate: MutableIntState,
) {
    // This view shows question.note rather than the draft, so a saved edit appears only once an
    // updated question is passed in.
    if (!editingNoteDelegate.value) {
        // Read-only view of the note with a link to start editing
        val noteText = if (question.note.isBlank()) {
            "还没有笔记，点击添加"
        } else {
            question.note
        }
        val noteModifier = Modifier.padding(vertical = Dimens.s1)
        val noteSize = TextSizes.body
        // Blank notes get the muted onSurfaceVariant color, which matches the placeholder text
        // shown in that case.
        val noteColor = if (question.note.isBlank()) {
            MaterialTheme.colorScheme.onSurfaceVariant
        } else {
            MaterialTheme.colorScheme.onSurface
        }
        // The positional arguments map to text, modifier, color and fontSize, in that order.
        Text(noteText, noteModifier, noteColor, noteSize)
        val linkText = if (question.note.isBlank()) {
            "写笔记"
        } else {
            "编辑"
        }
        TextLink(
            linkText,
            onClick = NoteEditStart(question, noteDraftDelegate, editingNoteDelegate)
        )
    } else {
        // Editing mode: text field plus cancel / save links
        val draft = noteDraftDelegate.value
        // remember without keys keeps the handler built on first composition, so every
        // recomposition passes the same instance.
        val onDraftChange = remember { NoteDraftChange(noteDraftDelegate) }
        // maxLines = 6 limits the field's height, not the draft's length; longer text scrolls
        // inside the field.
        OutlinedTextField(
            value = draft,
            onValueChange = onDraftChange,
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("写下你的笔记") },
            maxLines = 6,
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
        ) {
            // The cancel handler is given only the editing flag, not the draft or the repo.
            val onCancel = remember { EditingNoteClose(editingNoteDelegate) }
            TextLink("取消", onClick = onCancel)
            // Save receives the scope, repo, question id, draft, editing flag and reload key; this
            // composable only reads them and writes none.
            TextLink(
                "保存",
                onClick = NoteSaveAction(
                    scope,
                    noteDraftDelegate,
                    repo,
                    questionId,
                    editingNoteDelegate,
                    reloadKeyDelegate
                )
            )
        }
    }
}
