/*
 * Shows the deleted questions and lets the user restore one, delete one for good, or empty the
 * whole list. TrashScreen keeps all its state in remembered Compose values. The integer tick is
 * the reload key: the list is loaded on the IO dispatcher in a LaunchedEffect on first
 * composition, and again each time doRestore, doHardDelete or doClear increments tick after their
 * IO work. Button handlers are action objects built from this shared state. The two confirmation
 * dialogs are driven by confirmHard (the question awaiting deletion, or null) and confirmClear.
 */
package com.quadabex.study.ui.pages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.navigation.NavHostController
import com.quadabex.study.data.Question
import com.quadabex.study.data.Repo
import com.quadabex.study.ui.components.CardBox
import com.quadabex.study.ui.components.EmptyState
import com.quadabex.study.ui.components.Hint
import com.quadabex.study.ui.components.LoadingBlock
import com.quadabex.study.ui.components.PageScaffold
import com.quadabex.study.ui.components.TextLink
import com.quadabex.study.ui.components.questionSummary
import com.quadabex.study.ui.components.rememberRepo
import com.quadabex.study.ui.theme.TextSizes
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// ─────────────────────────────────────────────────────────────────────────────
// 回收站（trash）
// ─────────────────────────────────────────────────────────────────────────────

/** 回收站：已删题目按删除时间倒序；单条恢复或彻底删除，也可一键清空。 */
@Composable
fun TrashScreen(nav: NavHostController) {
    val repo = rememberRepo()
    val scope = rememberCoroutineScope()
    val trash = remember { mutableStateOf<List<Question>>(emptyList()) }
    val loading = remember { mutableStateOf(true) }
    val toast = remember { mutableStateOf("") }
    // Used only as a reload counter: its value keys the LaunchedEffect, so each tick++ from the
    // do* functions restarts the load.
    val tick = remember { mutableIntStateOf(0) }
    // Holds the question whose hard-delete dialog is open; null hides that dialog.
    val confirmHard = remember { mutableStateOf<Question?>(null) }
    val confirmClear = remember { mutableStateOf(false) }

    // Runs on first composition and whenever tick changes. loading is only ever set to false, so a
    // later reload keeps the old list on screen until the new one replaces it.
    LaunchedEffect(tick.intValue) {
        trash.value = withContext(Dispatchers.IO) { loadTrashRows(repo) }
        loading.value = false
    }

    PageScaffold(
        title = "回收站",
        onBack = { nav.popBackStack() },
        topActions = {
            if (trash.value.isNotEmpty()) TextButton(onClick = ConfirmClearAction(confirmClear)) { Text("清空") }
        },
        scrollable = false,
    ) {
        // Shows the most recent action's message until the next action replaces it; it is hidden
        // before any action.
        if (toast.value.isNotBlank()) Text(toast.value, color = MaterialTheme.colorScheme.primary, fontSize = TextSizes.aux)
        when {
            loading.value -> LoadingBlock()
            trash.value.isEmpty() -> EmptyState("回收站是空的")
            else -> {
                Hint("共 ${trash.value.size} 道，恢复后回到错题本")
                // weight(1f) gives the list the height left below the hint, so the LazyColumn
                // scrolls within bounded space.
                LazyColumn(Modifier.fillMaxWidth().weight(1f), content = TrashLazyListBuilder(trash, scope, repo, toast, tick, confirmHard))
            }
        }
    }

    // q is captured when the dialog is built, so the confirm button acts on that question even if
    // the list reloads meanwhile.
    confirmHard.value?.let { q ->
        AlertDialog(
            onDismissRequest = DismissHardDeleteAction(confirmHard),
            title = { Text("彻底删除？") },
            text = { Text("删除后无法恢复。") },
            confirmButton = { TextButton(onClick = ConfirmHardDeleteAction(q, confirmHard, scope, repo, toast, tick)) { Text("彻底删除") } },
            dismissButton = { TextButton(onClick = DismissHardDeleteAction(confirmHard)) { Text("取消") } },
        )
    }
    // The message quotes the current list size, which is the same list that doClear takes its ids
    // from.
    if (confirmClear.value) {
        AlertDialog(
            onDismissRequest = DismissClearAction(confirmClear),
            title = { Text("清空回收站？") },
            text = { Text("回收站里的 ${trash.value.size} 道题会被彻底删除，无法恢复。") },
            confirmButton = { TextButton(onClick = ConfirmClearTrashAction(confirmClear, scope, trash, repo, toast, tick)) { Text("清空") } },
            dismissButton = { TextButton(onClick = DismissClearAction(confirmClear)) { Text("取消") } },
        )
    }
}

/** 回收站一行：题干摘要、删除时间，恢复与彻底删除。 */
@Composable
internal fun TrashRow(q: Question, onRestore: () -> Unit, onHardDelete: () -> Unit) {
    CardBox {
        // Falls back from stem to stemPlain when stem is blank, and to 图片题 when the summary is
        // blank, so an image-only question still gets a label.
        Text(questionSummary(q.stem.ifBlank { q.stemPlain }).ifBlank { "图片题" }, fontSize = TextSizes.body, maxLines = 2, overflow = TextOverflow.Ellipsis)
        // deletedAt is read as epoch milliseconds and formatted in the default time zone; when it
        // is null, at is empty.
        val at = q.deletedAt?.let { SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(Date(it)) }.orEmpty()
        // Only a blank subjectName is filtered out; the 删除于 part is never blank, so it always
        // shows even without a time.
        Hint(listOf(q.subjectName, "删除于 $at").filter { it.isNotBlank() }.joinToString(" · "))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            TextLink("恢复", onClick = onRestore)
            TextLink("彻底删除", color = MaterialTheme.colorScheme.error, onClick = onHardDelete)
        }
    }
}

/**
 * Runs restoreQuestion on IO, then sets the toast from its Result and increments tick so
 * TrashScreen reloads; tick is bumped after a failure too.
 */
internal fun doRestore(scope: CoroutineScope, repo: Repo, toast: MutableState<String>, tick: MutableIntState, q: Question) {
    scope.launch {
        val r = withContext(Dispatchers.IO) { restoreQuestion(repo, q) }
        toast.value = if (r.isSuccess) "已恢复到错题本" else "恢复失败"
        tick.intValue++
    }
}

/**
 * Same flow as doRestore, but written as a CoroutineScope extension: hardDeleteQuestion on IO, a
 * toast from isSuccess, then tick++ to reload.
 */
internal fun CoroutineScope.doHardDelete(repo: Repo, toast: MutableState<String>, tick: MutableIntState, q: Question) {
    launch {
        val r = withContext(Dispatchers.IO) { hardDeleteQuestion(repo, q) }
        toast.value = if (r.isSuccess) "已彻底删除" else "删除失败"
        tick.intValue++
    }
}

internal fun CoroutineScope.doClear(trash: MutableState<List<Question>>, repo: Repo, toast: MutableState<String>, tick: MutableIntState) {
    // The ids are copied before the coroutine starts, so the clear covers the questions listed
    // when the user confirmed, not a list reloaded afterwards.
    val ids = trash.value.map { it.id }
    launch {
        withContext(Dispatchers.IO) { clearTrash(ids, repo) }
        toast.value = "回收站已清空"
        tick.intValue++
    }
}
