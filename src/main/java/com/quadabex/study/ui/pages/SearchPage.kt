/*
 * Provides a question search page with a debounced keyword query, result cards and a stored
 * history of recent keywords. SearchScreen keeps all of its state in remembered MutableState
 * values. It loads the history once on the IO dispatcher and reruns the query 250 ms after each
 * keyword change. It then shows history chips, an empty-result message or a lazy result list. Each
 * result row is drawn by SearchItemContent, which receives the shared keyword, history, scope and
 * repo. rememberKeyword updates the history in memory right away and writes it to storage on IO
 * through saveSearchHistory.
 */
package com.quadabex.study.ui.pages

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.navigation.NavHostController
import com.quadabex.study.data.Question
import com.quadabex.study.data.Repo
import com.quadabex.study.ui.components.CardBox
import com.quadabex.study.ui.components.EmptyState
import com.quadabex.study.ui.components.Hint
import com.quadabex.study.ui.components.PageScaffold
import com.quadabex.study.ui.components.TextLink
import com.quadabex.study.ui.components.questionSummary
import com.quadabex.study.ui.components.rememberRepo
import com.quadabex.study.ui.theme.Dimens
import com.quadabex.study.ui.theme.TextSizes
import com.quadabex.study.util.Json
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// ─────────────────────────────────────────────────────────────────────────────
// 全局检索（search）
// ─────────────────────────────────────────────────────────────────────────────

/** 检索：关键词搜题干、笔记、知识点和标签；打开结果时记下关键词，历史可点选复用或清空。 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun SearchScreen(nav: NavHostController) {
    val repo = rememberRepo()
    val scope = rememberCoroutineScope()
    // Single source of the query: the text field writes it, the history chips overwrite it, and
    // the search effect below is keyed on it.
    val keyword = remember { mutableStateOf("") }
    val results = remember { mutableStateOf<List<Question>>(emptyList()) }
    // Tells "no search has run yet" apart from "the search returned nothing", so the empty message
    // appears only after a query has completed.
    val searched = remember { mutableStateOf(false) }
    val history = remember { mutableStateOf<List<String>>(emptyList()) }
    val showClearHistory = remember { mutableStateOf(false) }
    // Shown under the field whenever it is not blank; ClearHistoryAction receives it so the dialog
    // can report its outcome.
    val toast = remember { mutableStateOf("") }

    // Keyed on Unit, so the stored history is read and parsed by Json.strArray only once each time
    // the screen enters composition.
    LaunchedEffect(Unit) {
        history.value = withContext(Dispatchers.IO) { Json.strArray(searchHistoryRaw(repo)) }
    }
    // Each edit cancels the previous run along with its pending delay. Typing "a", "ab", "abc"
    // within 250 ms therefore queries only "abc".
    LaunchedEffect(keyword.value) {
        val kw = keyword.value.trim()
        // A blank or whitespace-only keyword clears the results and resets searched, so the
        // history view returns instead of an empty-result message.
        if (kw.isEmpty()) { results.value = emptyList(); searched.value = false; return@LaunchedEffect }
        delay(250)
        // The query uses the trimmed keyword. searched turns true only after rows arrive, so stale
        // results stay visible while the next query is pending.
        results.value = withContext(Dispatchers.IO) { searchRows(repo, kw) }
        searched.value = true
    }

    // scrollable is off because the LazyColumn below does its own scrolling inside the remaining
    // height.
    PageScaffold(title = "搜索", onBack = { nav.popBackStack() }, scrollable = false) {
        OutlinedTextField(
            value = keyword.value,
            onValueChange = { keyword.value = it },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("搜题干、笔记、知识点、标签") },
            singleLine = true,
        )
        if (toast.value.isNotBlank()) Text(toast.value, color = MaterialTheme.colorScheme.primary, fontSize = TextSizes.aux)
        // isBlank here matches the trimmed-empty check in the effect, so input of only spaces
        // shows the history.
        if (keyword.value.isBlank()) {
            if (history.value.isEmpty()) {
                Hint("还没有搜索历史")
            } else {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("搜索历史", Modifier.weight(1f), fontSize = TextSizes.aux)
                    TextLink("清空") { showClearHistory.value = true }
                }
                FlowRow(horizontalArrangement = Arrangement.spacedBy(Dimens.s1)) {
                    // Tapping a chip only sets the keyword. The search effect then runs exactly as
                    // if the user had typed it.
                    history.value.forEach { h -> AssistChip(onClick = { keyword.value = h }, label = { Text(h) }) }
                }
            }
        } else if (searched.value && results.value.isEmpty()) {
            EmptyState("没有找到「${keyword.value.trim()}」相关的题")
        } else {
            val items = results.value
            // weight(1f) gives the list the height left under the text field.
            LazyColumn(Modifier.fillMaxWidth().weight(1f)) {
                // Keys rows by question id, which Compose needs to be unique within the list, so
                // rows keep their identity when the results change.
                items(items.size, key = { items[it].id }) { i ->
                    SearchItemContent(items, keyword, nav, scope, history, repo).invoke(this, i)
                }
            }
        }
    }
    // The dialog sits outside the scaffold. Both its dismiss actions share HideClearHistoryAction,
    // and only the confirm button gets the history and toast states.
    if (showClearHistory.value) {
        AlertDialog(
            onDismissRequest = HideClearHistoryAction(showClearHistory),
            title = { Text("清空搜索历史？") },
            confirmButton = { TextButton(onClick = ClearHistoryAction(scope, repo, history, showClearHistory, toast)) { Text("清空") } },
            dismissButton = { TextButton(onClick = HideClearHistoryAction(showClearHistory)) { Text("取消") } },
        )
    }
}

/** 一条搜索结果：题干摘要与学科、知识点。 */
@Composable
internal fun SearchResultRow(q: Question, keyword: String, onClick: () -> Unit) {
    CardBox(Modifier.clickable(onClick = onClick)) {
        // Falls back from stem to stemPlain. If the summary is still blank, it shows the
        // placeholder "图片题".
        Text(questionSummary(q.stem.ifBlank { q.stemPlain }).ifBlank { "图片题" }, fontSize = TextSizes.body, maxLines = 3, overflow = TextOverflow.Ellipsis)
        // For subject "数学", knowledge points [a,b,c,d] and tags [x], this gives "数学 · a · b · c ·
        // #x". Blank entries are dropped, so an empty subject name leaves no leading separator.
        val meta = (listOf(q.subjectName) + q.kpNames.take(3) + q.tagNames.take(2).map { "#$it" }).filter { it.isNotBlank() }
        if (meta.isNotEmpty()) Hint(meta.joinToString(" · "))
        // The match is case-insensitive. The hint shows the note's first 60 characters, not the
        // text around the match.
        if (keyword.isNotBlank() && q.note.contains(keyword, ignoreCase = true)) Hint("笔记：" + q.note.take(60))
    }
}

/** 把关键词放到历史最前（去重，最多 10 条）并保存。 */
internal fun rememberKeyword(scope: CoroutineScope, history: MutableState<List<String>>, repo: Repo, keyword: String) {
    val kw = keyword.trim()
    if (kw.isEmpty()) return
    // With history [b, a, c] and keyword " a ", this gives [a, b, c]. The keyword moves to the
    // front without duplicates, and entries beyond 10 are dropped from the end.
    val next = (listOf(kw) + history.value.filter { it != kw }).take(10)
    // State is updated on the caller's thread so the chips change at once. The IO save writes the
    // same captured list.
    history.value = next
    scope.launch(Dispatchers.IO) { saveSearchHistory(repo, next) }
}
