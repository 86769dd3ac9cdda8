/*
 * Builds the question detail screen and loads what it shows. loadDetail gathers the question,
 * preferred answer, answer count, AI availability and figures inside one runCatching, so any
 * failure yields null. The screen's effect runs it, plus the diagram lookup, on the IO dispatcher
 * whenever questionId or reloadKey changes, copies a non-null result into state and then ends
 * loading. The body picks one of three views: a loading block, an empty state for a missing or
 * deleted question, or the question, answer, my-answer, note and action cards. Child sections get
 * reloadKey to trigger reloads, and deletion runs from the ⋮ menu through a confirmation dialog to
 * ConfirmDeleteAction.
 */
package com.quadabex.study.ui.pages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.navigation.NavHostController
import com.quadabex.study.ai.Brain
import com.quadabex.study.ai.Capability
import com.quadabex.study.data.AnswerRow
import com.quadabex.study.data.Question
import com.quadabex.study.data.Repo
import com.quadabex.study.ui.components.CardBox
import com.quadabex.study.ui.components.EmptyState
import com.quadabex.study.ui.components.LoadingBlock
import com.quadabex.study.ui.components.PageScaffold
import com.quadabex.study.ui.components.Pill
import com.quadabex.study.ui.components.QuestionContent
import com.quadabex.study.ui.components.QuestionContentData
import com.quadabex.study.ui.components.figureMapOf
import com.quadabex.study.ui.components.parseQuestionOptions
import com.quadabex.study.ui.components.rememberBrain
import com.quadabex.study.ui.components.rememberRepo
import com.quadabex.study.ui.theme.Dimens
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// ─────────────────────────────────────────────────────────────────────────────
// 题目详情（detail/{qid}）
// ─────────────────────────────────────────────────────────────────────────────

/** 粗估 token：约两个字一个 token。 */
internal fun estimateTokens(text: String): Int = text.length / 2

internal fun setConfirmDelete(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/** 读题目、首选答案、答案数、解题/追问 AI 是否可用与插图；失败返回 null。 */
internal fun loadDetail(repo: Repo, brain: Brain, questionId: String): DetailLoad? = runCatching {
    // All answers are read only to count them; for example, three stored answers give answerCount
    // 3. An exception from any call here, including the figure lookup, turns the whole result into
    // null.
    val answers = repo.answers(questionId)
    DetailLoad(
        q = repo.question(questionId),
        preferred = repo.preferredAnswer(questionId),
        answerCount = answers.size,
        hasSolveAi = brain.hasAi(Capability.SOLVE),
        hasChatAi = brain.hasAi(Capability.CHAT),
        figures = figureMapOf(repo.imagePaths(questionId, "figure")),
    )
}.getOrNull()

/**
 * 题目详情：题干（插图与结构化题图）、答案预览、我当时的答案、笔记，以及问 AI、来道类似的、
 * 标记已掌握与「更多操作」菜单（移到回收站）。
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun P08DetailScreen(nav: NavHostController, questionId: String) {
    val repo = rememberRepo()
    val brain = rememberBrain()
    val scope = rememberCoroutineScope()
    // Changing this re-runs the load effect; the note and action sections receive it for that
    // purpose.
    val reloadKey = remember { mutableIntStateOf(0) }
    // Starts true so the first frame shows the loading block instead of the not-found state.
    val loading = remember { mutableStateOf(true) }
    val question = remember { mutableStateOf<Question?>(null) }
    val preferred = remember { mutableStateOf<AnswerRow?>(null) }
    val answerCount = remember { mutableIntStateOf(0) }
    val hasSolveAi = remember { mutableStateOf(false) }
    val hasChatAi = remember { mutableStateOf(false) }
    val figures = remember { mutableStateOf<Map<Int, String>>(emptyMap()) }
    val diagrams = remember { mutableStateOf("") }
    val editingNote = remember { mutableStateOf(false) }
    val noteDraft = remember { mutableStateOf("") }
    val myAnswerOpen = remember { mutableStateOf(false) }
    val menuOpen = remember { mutableStateOf(false) }
    val confirmDelete = remember { mutableStateOf(false) }

    LaunchedEffect(questionId, reloadKey.intValue) {
        val d = withContext(Dispatchers.IO) { loadDetail(repo, brain, questionId) }
        // Loaded apart from loadDetail with its own runCatching, so a diagram failure yields an
        // empty string without hiding the question. This value is written even when d is null.
        diagrams.value = withContext(Dispatchers.IO) { runCatching { repo.diagrams(questionId) }.getOrDefault("") }
        // A null result leaves earlier values in place. On a reload the old data stays on screen,
        // and on the first load question stays null.
        if (d != null) {
            question.value = d.q
            preferred.value = d.preferred
            answerCount.intValue = d.answerCount
            hasSolveAi.value = d.hasSolveAi
            hasChatAi.value = d.hasChatAi
            figures.value = d.figures
        }
        // Set whatever the outcome, so a failed first load falls through to the not-found view
        // instead of loading forever.
        loading.value = false
    }

    PageScaffold(
        title = "题目详情",
        onBack = { nav.popBackStack() },
        topActions = {
            Box {
                DropdownMenu(expanded = menuOpen.value, onDismissRequest = { menuOpen.value = false }) {
                    // Each item closes the menu first. P08ChatClick returns a function, which the
                    // trailing () invokes at once.
                    DropdownMenuItem(text = { Text("追问记录") }, onClick = { menuOpen.value = false; P08ChatClick(nav, questionId)() })
                    DropdownMenuItem(text = { Text("查看全部解析") }, onClick = { menuOpen.value = false; P08ViewAnswerClick(nav, questionId)() })
                    DropdownMenuItem(text = { Text("移到回收站") }, onClick = { menuOpen.value = false; confirmDelete.value = true })
                }
            }
        },
    ) {
        val q = question.value
        when {
            loading.value -> LoadingBlock()
            // A question with deletedAt set is treated the same as a missing one.
            q == null || q.deletedAt != null -> EmptyState("题目不存在或已删除", "返回") { nav.popBackStack() }
            else -> {
                CardBox(title = "题目") {
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(Dimens.s1)) {
                        // The subject pill appears only when the name is not blank; knowledge
                        // points are shown as they are and tags get a # prefix.
                        if (q.subjectName.isNotBlank()) Pill(q.subjectName)
                        q.kpNames.forEach { Pill(it) }
                        q.tagNames.forEach { Pill("#$it") }
                    }
                    // The stem falls back to stemPlain when blank, and options are parsed from
                    // optionsJson before display.
                    QuestionContent(
                        QuestionContentData(
                            stem = q.stem.ifBlank { q.stemPlain },
                            options = parseQuestionOptions(q.optionsJson),
                            figures = figures.value,
                            diagramsJson = diagrams.value,
                        )
                    )
                }
                CardBox(title = "答案") {
                    P08AnswerContent(q, preferred, nav, questionId, hasSolveAi, answerCount)
                }
                CardBox(title = "我当时的答案") {
                    AnswerCardContent(q, myAnswerOpen)
                }
                CardBox(title = "笔记") {
                    P08NoteContent(q, editingNote, noteDraft, scope, repo, questionId, reloadKey)
                }
                CardBox {
                    ActionButtonsContent(q, hasChatAi, nav, questionId, scope, repo, reloadKey, menuOpen)
                }
            }
        }
    }

    // Closes only on dismiss or cancel; the delete itself and any navigation happen in
    // ConfirmDeleteAction.
    if (confirmDelete.value) {
        AlertDialog(
            onDismissRequest = { confirmDelete.value = false },
            title = { Text("移到回收站？") },
            text = { Text("可以在回收站里恢复。") },
            confirmButton = {
                TextButton(onClick = ConfirmDeleteAction(scope, confirmDelete, nav, repo, questionId)) { Text("删除") }
            },
            dismissButton = { TextButton(onClick = DismissConfirmAction(confirmDelete)) { Text("取消") } },
        )
    }
}
