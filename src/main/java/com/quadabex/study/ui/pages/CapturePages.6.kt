package com.quadabex.study.ui.pages

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.quadabex.study.data.Kp
import com.quadabex.study.data.Question
import com.quadabex.study.data.Subject
import com.quadabex.study.ui.components.CardBox
import com.quadabex.study.ui.components.ErrorBlock
import com.quadabex.study.ui.components.ErrorCard
import com.quadabex.study.ui.components.Hint
import com.quadabex.study.ui.components.LoadingBlock
import com.quadabex.study.ui.components.PageScaffold
import com.quadabex.study.ui.components.PrimaryButton
import com.quadabex.study.ui.components.SecondaryButton
import com.quadabex.study.ui.components.SectionTitle
import com.quadabex.study.ui.components.rememberBrain
import com.quadabex.study.ui.components.rememberRepo
import com.quadabex.study.ui.theme.Dimens
import com.quadabex.study.ui.theme.TextSizes
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
private fun P06LegacyEntryScreen(controller: NavHostController) {
    val repo = rememberRepo()
    val brain = rememberBrain()
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val stem = remember { mutableStateOf("") }
    // 预加载：科目 / 知识点。
    val subjects = remember { mutableStateOf<List<Subject>>(emptyList()) }
    val kps = remember { mutableStateOf<List<Kp>>(emptyList()) }
    val subject = remember { mutableStateOf<Subject?>(null) }
    val kpSel = remember { mutableStateOf<Set<String>>(emptySet()) }
    val causeSel = remember { mutableStateOf<Set<String>>(emptySet()) }
    val source = remember { mutableStateOf("homework") }
    val diff = remember { mutableIntStateOf(0) }
    val my = remember { mutableStateOf("") }
    val right = remember { mutableStateOf("") }
    val note = remember { mutableStateOf("") }
    val subjectMenu = remember { mutableStateOf(false) }
    val sourceMenu = remember { mutableStateOf(false) }
    val saving = remember { mutableStateOf(false) }
    val force = remember { mutableStateOf(false) }
    val similar = remember { mutableStateOf<Question?>(null) }
    val saveErr = remember { mutableStateOf<String?>(null) }
    // 识别状态。
    val recognizing = remember { mutableStateOf(false) }
    val ocrErr = remember { mutableStateOf<String?>(null) }        // OCR 失败 code
    val guessNote = remember { mutableStateOf<String?>(null) }     // 推测提示
    // 预加载科目（一次性，key=Unit）。
    LaunchedEffect(Unit) {
        // Subjects load on the IO dispatcher. The effect is keyed on Unit, so this runs once per
        // entry into the composition.
        withContext(Dispatchers.IO) { loadSubjects(repo, subjects) }
        // Clear any selection so the subject starts empty and recognition can fill it in. While it
        // stays null, the knowledge-point effect below does nothing.
        subject.value = null
        // 有图就进页自动识别一次。
        if (CaptureSession.images.isNotEmpty()) {
            // Runs only when the capture session already holds images. It passes silent = true,
            // while the retry and "re-recognize" buttons use the default.
            recognizeCapture(brain, scope, recognizing, ctx, ocrErr, saveErr, subject, stem, subjects, kpSel, diff, my, right, note, source, guessNote, silent = true)
        }
    }
    // 科目改了才重新查 kp。
    LaunchedEffect(subject.value) {
        // With no subject, this returns before querying, so kps keeps whatever list it last held.
        val s = subject.value ?: return@LaunchedEffect
        withContext(Dispatchers.IO) { loadKps(repo, s, kps) }
    }

    PageScaffold("确认并保存", onBack = { controller.popBackStack() }) {
        // 疑似重复。
        similar.value?.let { s ->
            AlertDialog(
                onDismissRequest = { similar.value = null },
                confirmButton = {
                    TextButton(onClick = {
                        force.value = true; similar.value = null
                        scope.launch {
                            // This save always forces a new record. force.value is also set to
                            // true, so any later press of the main Save button forces a new record
                            // too, until the dialog's cancel resets it.
                            performSave(subject.value, stem.value, saveErr, saving, repo, ctx,
                                kpSel.value, causeSel.value, source.value, diff.value,
                                my.value, right.value, note.value, onSaved = { controller.popBackStack() },
                                forceNew = true)
                        }
                    }) { Text("仍保存为新题") }
                },
                dismissButton = {
                    TextButton(onClick = { similar.value = null; force.value = false }) { Text("取消") }
                },
                title = { Text("疑似已存在相似题") },
                text = { Text("找到 1 道相似旧题，是否仍要保存为新题？\n\n${s.stem.take(80)}") },
            )
        }
        // While this is true, the re-recognize button below stays disabled.
        if (recognizing.value) {
            LoadingBlock("正在识别…（进来就自动识别，约 5 秒）")
        }
        if (saveErr.value != null) {
            ErrorCard(saveErr.value!!) { saveErr.value = null }
        }
        // OCR 失败卡。
        ocrErr.value?.let { msg ->
            ErrorBlock(
                message = msg,
                onRetry = {
                    recognizeCapture(brain, scope, recognizing, ctx, ocrErr, saveErr, subject, stem, subjects, kpSel, diff, my, right, note, source, guessNote)
                },
                onFinish = { controller.popBackStack() },
            )
        }
        if (CaptureSession.layers.isNotEmpty()) {
            val cur = CaptureSession.current()
            // With no current image, mode falls back to 0. Both 0 and any unknown mode read as the
            // enhanced image.
            val mode = if (cur != null) CaptureSession.editOf(cur).viewMode else 0
            Hint(
                "这张图已保存 4 层：原图 / 校正图 / 增强图 / 缩略图。"
                    + "识别用的是你在上一屏选的那张：${
                        when (mode) {
                            0 -> "增强图"
                            1 -> "校正图"
                            2 -> "原图"
                            3 -> "黑白图"
                            4 -> "灰度图"
                            else -> "增强图"
                        }
                    }（想换就回去点别的档位）。"
            )
        }

        SectionTitle("识别结果")
        OutlinedTextField(
            value = stem.value,
            onValueChange = { stem.value = it },
            label = { Text("题干（可改；记得核对 LaTeX）") },
            modifier = Modifier.fillMaxWidth().height(160.dp),
        )
        // 重新识别 / 插入图形；识别中禁用重新识别。
        Row(
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(Dimens.s2),
            modifier = Modifier.padding(vertical = Dimens.s2),
        ) {
            // Disabled while recognizing, so this button cannot start a second run on top of one
            // already going.
            SecondaryButton("重新识别", enabled = !recognizing.value, onClick = {
                recognizeCapture(brain, scope, recognizing, ctx, ocrErr, saveErr, subject, stem, subjects, kpSel, diff, my, right, note, source, guessNote)
            })
            SecondaryButton(
                "插入图形",
                onClick = {
                    android.widget.Toast.makeText(ctx, "插入图形还在做（裁剪题图）", android.widget.Toast.LENGTH_SHORT).show()
                },
            )
        }
        Hint("公式可写成 \$x^2\$ 形式；识别可能有误差，请核对后保存。")
        // LaTeX 预览。
        if (stem.value.isNotBlank()) {
            CardBox(title = null) {
                com.quadabex.study.ui.components.LatexPreviewToggle(text = stem.value)
            }
        }

        SectionTitle("归类")
        // 识别给出的推测提示。
        guessNote.value?.let { Hint(it) }
        Box(contentAlignment = Alignment.TopStart) {
            // Shows "please choose" until a subject is picked, either by hand or by recognition.
            SecondaryButton("学科：${subject.value?.name ?: "请选择"}",
                onClick = { subjectMenu.value = true })
            DropdownMenu(expanded = subjectMenu.value, onDismissRequest = { subjectMenu.value = false }) {
                subjects.value.forEach { s ->
                    DropdownMenuItem(
                        text = { Text(s.name) },
                        onClick = {
                            subject.value = s; kpSel.value = emptySet(); subjectMenu.value = false
                            // 用户改科目 = 用户校正，自动清掉推测提示。
                            guessNote.value = null
                        },
                    )
                }
            }
        }
        Row(modifier = Modifier.fillMaxWidth().padding(vertical = Dimens.s1),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top) {
            Text("知识点：", fontSize = TextSizes.aux)
        }
        LazyRow {
            // Keys come from Kp.code, so codes in kps must be unique, or the lazy list rejects the
            // duplicate key. A toggle builds a new set instead of changing the old one, so the
            // state sees a new value and recomposes.
            items(kps.value, key = { it.code }) { k ->
                IChip(k.name, selected = k.code in kpSel.value, onClick = {
                    kpSel.value = kpSel.value.toMutableSet()
                        .also { set -> if (k.code in set) set.remove(k.code) else set.add(k.code) }
                })
            }
        }
        Hint("可留空，之后 AI 会帮你归类")

        SectionTitle("错因")
        // Each cause string is its own key, so CAUSE_ALL must not repeat an entry. A cause with no
        // entry in CAUSE_LABELS shows its raw string.
        LazyRow { items(CAUSE_ALL, key = { it }) { c ->
            IChip(CAUSE_LABELS[c] ?: c, selected = c in causeSel.value, onClick = {
                causeSel.value = causeSel.value.toMutableSet()
                    .also { s -> if (c in s) s.remove(c) else s.add(c) }
            })
        } }

        SectionTitle("来源与难度")
        Box {
            SecondaryButton("来源：${sourceLabel(source.value)}",
                onClick = { sourceMenu.value = true })
            DropdownMenu(expanded = sourceMenu.value, onDismissRequest = { sourceMenu.value = false }) {
                // Each entry's key is the value stored in source, and its value is the label shown
                // in the menu.
                SOURCE_LABELS.forEach { (k, v) ->
                    DropdownMenuItem(text = { Text(v) }, onClick = { source.value = k; sourceMenu.value = false })
                }
            }
        }
        Row(modifier = Modifier.padding(vertical = Dimens.s2),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top) {
            Text("难度：", fontSize = TextSizes.aux)
            // Difficulty starts at 0, which shows five hollow stars. Tapping star i sets it to i
            // (1..5), and no star sets it back to 0.
            for (i in 1..5) {
                Text(if (i <= diff.value) "★" else "☆",
                    modifier = Modifier.clickable { diff.value = i }.padding(horizontal = 2.dp),
                    fontSize = TextSizes.pageTitle)
            }
        }

        SectionTitle("补充（都可空）")
        OutlinedTextField(
            value = my.value, onValueChange = { my.value = it },
            label = { Text("我的答案") }, modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = right.value, onValueChange = { right.value = it },
            label = { Text("参考答案") }, modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = note.value, onValueChange = { note.value = it },
            label = { Text("笔记 / 思路") }, modifier = Modifier.fillMaxWidth().height(100.dp),
        )

        // The button is disabled while saving is true. forceNew follows force.value, which only
        // the duplicate dialog's confirm sets to true. The duplicate prompt appears whenever
        // similar holds a question.
        PrimaryButton(
            if (saving.value) "保存中…" else "保存",
            enabled = !saving.value,
            onClick = {
                scope.launch { performSave(subject.value, stem.value, saveErr, saving, repo, ctx, kpSel.value, causeSel.value, source.value, diff.value, my.value, right.value, note.value, onSaved = { controller.popBackStack() }, forceNew = force.value, checkDupResult = similar) }
            },
        )
    }
}
