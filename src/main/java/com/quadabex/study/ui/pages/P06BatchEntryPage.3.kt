package com.quadabex.study.ui.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quadabex.study.data.AppDatabase
import com.quadabex.study.ui.components.Hint
import com.quadabex.study.ui.components.QuestionContent
import com.quadabex.study.ui.components.QuestionContentData
import com.quadabex.study.ui.components.SecondaryButton
import com.quadabex.study.ui.components.parseQuestionOptions
import com.quadabex.study.ui.theme.Dimens
import com.quadabex.study.ui.theme.TextSizes

// Editable card for one OCR question draft: subject, source, knowledge points,
// causes, difficulty, answers and note.
@Composable
private fun QuestionDraftSection(
    form: OcrQuestionForm, index: Int,
    subjects: List<com.quadabex.study.data.Subject>,
    kps: List<com.quadabex.study.data.Kp>,
    sourceMenuOpen: Boolean, onSourceMenu: () -> Unit,
    onUpdate: (OcrQuestionForm) -> Unit, onDelete: () -> Unit
) {
    // The menu flag is keyed to the draft id, so it resets when a different draft takes this slot,
    // for example after an earlier card is removed and the indexes shift.
    var subjectMenu by remember(form.draft.id) { mutableStateOf(false) }
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = Dimens.s1)
            .background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(8.dp))
            .border(1.dp, MaterialTheme.colorScheme.outlineVariant, RoundedCornerShape(8.dp))
            .padding(Dimens.s2),
        verticalArrangement = Arrangement.spacedBy(Dimens.s1)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A blank question number falls back to the 1-based position, so index 0 shows as
            // question 1.
            Text(form.draft.number.ifBlank { "第 ${index + 1} 题" }, Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
            Text(form.saveStatus.name.lowercase(), fontSize = TextSizes.aux)
            TextButton(onClick = onDelete) { Text("移除") }
        }
        // The source line is shown only when the draft names at least one page.
        if (form.draft.sourcePageIndexes.isNotEmpty()) {
            Text(
                "来源：第 ${form.draft.sourcePageIndexes.joinToString("、")} 页 · 置信度 ${form.draft.confidence}",
                fontSize = TextSizes.aux
            )
        }
        OutlinedTextField(
            value = form.stem, onValueChange = { onUpdate(form.copy(stem = it)) },
            modifier = Modifier.fillMaxWidth().height(150.dp), label = { Text("完整题干（可编辑）") }
        )
        // 题目预览：把当前题干、选项与题图即时渲染出来
        Text("题目预览", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = TextSizes.note)
        // The preview redraws from the edited stem, but its options come from draft.optionsJson,
        // which this card does not edit.
        QuestionContent(
            data = QuestionContentData(
                stem = form.stem,
                options = parseQuestionOptions(form.draft.optionsJson),
                figures = form.figurePaths,
                diagramsJson = form.draft.diagramsJson
            ),
            modifier = Modifier.fillMaxWidth(),
            style = TextStyle(fontSize = TextSizes.body, lineHeight = 24.sp)
        )
        // 没有裁切出图片的题图：提示裁切失败
        for (f in form.draft.figures.filter { it.index !in form.figurePaths }) {
            // A figure whose index has no entry in figurePaths had no cropped image, so a warning
            // is shown in place of the missing image.
            Text(
                "[图${f.index}] 图片裁切失败，预览保留占位",
                color = MaterialTheme.colorScheme.error, fontSize = TextSizes.aux
            )
        }
        Box {
            SecondaryButton(
                "学科：${form.subject?.name ?: "请选择"}",
                onClick = { subjectMenu = true }
            )
            DropdownMenu(expanded = subjectMenu, onDismissRequest = { subjectMenu = false }) {
                subjects.forEach { s ->
                    DropdownMenuItem(
                        text = { Text(s.name) },
                        onClick = { onUpdate(form.copy(subjectId = s.id)); subjectMenu = false }
                    )
                }
            }
        }
        // 知识点点选切换
        Text("知识点", fontSize = TextSizes.aux)
        androidx.compose.foundation.lazy.LazyRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            items(kps.size) { i ->
                val k = kps[i]
                // Each tap builds a new set without or with this id and hands a copied form up.
                // The selection lives only in what the caller stores from onUpdate.
                val on = k.id in form.kpIds
                androidx.compose.material3.FilterChip(
                    selected = on, onClick = {
                        onUpdate(form.copy(kpIds = if (on) form.kpIds - k.id else form.kpIds + k.id))
                    }, label = { Text(k.name) }
                )
            }
        }
        // With no knowledge points the row above is empty, so this hint stands in for it.
        if (kps.isEmpty()) Hint("可留空，之后 AI 会帮你归类")
        // 错因点选切换
        Text("错因", fontSize = TextSizes.aux)
        androidx.compose.foundation.lazy.LazyRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            items(AppDatabase.CAUSES.size) { i ->
                val c = AppDatabase.CAUSES[i]
                // Causes toggle the same way as knowledge points, using the fixed
                // AppDatabase.CAUSES list.
                val on = c in form.causes
                androidx.compose.material3.FilterChip(
                    selected = on, onClick = {
                        onUpdate(form.copy(causes = if (on) form.causes - c else form.causes + c))
                    }, label = { Text(c) }
                )
            }
        }
        Box {
            SecondaryButton("来源：${batchSourceLabel(form.sourceType)}", onClick = onSourceMenu)
            // The source menu's open state belongs to the caller. onSourceMenu is called both to
            // open it and to dismiss it, so the caller must treat it as a toggle.
            DropdownMenu(expanded = sourceMenuOpen, onDismissRequest = onSourceMenu) {
                // The first value of each pair is stored in sourceType, and the second is only the
                // label shown.
                listOf("homework" to "作业", "exam_weekly" to "周测", "exam_monthly" to "月考", "exam_mock" to "模拟卷", "other" to "其它")
                    .forEach { (value, label) ->
                        DropdownMenuItem(
                            text = { Text(label) },
                            onClick = { onUpdate(form.copy(sourceType = value)); onSourceMenu() }
                        )
                    }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("难度：", fontSize = TextSizes.aux)
            // Tapping the star that matches the current difficulty clears it to 0, and any other
            // star sets that level. For example, at 3, tapping the third star gives 0 and tapping
            // the fifth gives 5. Stars up to the difficulty are drawn filled.
            for (i in 1..5) {
                Text(
                    if (i <= form.difficulty) "★" else "☆",
                    modifier = Modifier
                        .clickable { onUpdate(form.copy(difficulty = if (form.difficulty == i) 0 else i)) }
                        .padding(horizontal = 3.dp),
                    fontSize = TextSizes.pageTitle
                )
            }
        }
        OutlinedTextField(
            value = form.myAnswer, onValueChange = { onUpdate(form.copy(myAnswer = it)) },
            modifier = Modifier.fillMaxWidth(), label = { Text("我的答案") }
        )
        OutlinedTextField(
            value = form.correctAnswer, onValueChange = { onUpdate(form.copy(correctAnswer = it)) },
            modifier = Modifier.fillMaxWidth(), label = { Text("正确答案") }
        )
        OutlinedTextField(
            value = form.note, onValueChange = { onUpdate(form.copy(note = it)) },
            modifier = Modifier.fillMaxWidth(), label = { Text("笔记 / AI 解析") }
        )
    }
}
