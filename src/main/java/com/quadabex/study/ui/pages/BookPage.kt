/*
 * A paged, filterable, multi-select list of saved questions, built from remembered Compose state
 * that is handed by holder to the helper classes and functions below. Filter, sort and tick key
 * one effect that reloads the first page and resets paging. A scroll snapshot flow feeds
 * BookLoadMoreCollector, which calls loadMore to append pages. Row, batch and undo-merge actions
 * run repo work on Dispatchers.IO, post a toast and bump tick to reload. Undoing a merge takes two
 * steps: askUndoMerge puts a lookup result in mergeUndo, which shows a confirm dialog; doUndoMerge
 * runs the revert.
 */
package com.quadabex.study.ui.pages

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.navigation.NavHostController
import com.quadabex.study.data.Kp
import com.quadabex.study.data.QFilter
import com.quadabex.study.data.Question
import com.quadabex.study.data.Repo
import com.quadabex.study.data.SortMode
import com.quadabex.study.data.Subject
import com.quadabex.study.ui.components.CardBox
import com.quadabex.study.ui.components.EmptyState
import com.quadabex.study.ui.components.ErrorCard
import com.quadabex.study.ui.components.Hint
import com.quadabex.study.ui.components.LoadingBlock
import com.quadabex.study.ui.components.PageScaffold
import com.quadabex.study.ui.components.Pill
import com.quadabex.study.ui.components.PrimaryButton
import com.quadabex.study.ui.components.SecondaryButton
import com.quadabex.study.ui.components.TextLink
import com.quadabex.study.ui.components.questionSummary
import com.quadabex.study.ui.components.rememberRepo
import com.quadabex.study.ui.theme.Dimens
import com.quadabex.study.ui.theme.TextSizes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * linkedMapOf keeps insertion order, so the sort dropdown lists modes in this order. The sort
 * button reads its label with getValue, which throws for a missing key, so any sort value the
 * screen can hold must be a key here.
 */
private val SortLabels = linkedMapOf(
    SortMode.RECENT to "最新加入",
    SortMode.WRONG_COUNT to "错次最多",
    SortMode.LOW_MASTERY to "熟练度最低",
    SortMode.DUE_SOON to "到期最近",
    SortMode.RANDOM to "随机",
)

/**
 * 错题本：关键词与学科/知识点/错因/熟练度筛选、排序，分页加载（滚到底或点「加载更多」）；
 * 点一行进详情；多选后全选、删除、标记已掌握；「更多」里进多选、撤销最近一次合并、回收站。
 */
@Composable
fun P07BookScreen(nav: NavHostController) {
    val repo = rememberRepo()
    val scope = rememberCoroutineScope()
    // One page size serves both the first load and every appended page.
    val pageSize = 20
    val filter = remember { mutableStateOf(QFilter()) }
    val sort = remember { mutableStateOf(SortMode.RECENT) }
    val list = remember { mutableStateListOf<Question>() }
    val total = remember { mutableIntStateOf(0) }
    // A plain set, not snapshot state, so changing it never recomposes. It holds the list sizes at
    // which an append was already requested, and each fresh first-page load clears it.
    val requestedOffsets = remember { mutableSetOf<Int>() }
    // Starts true so the first frame shows LoadingBlock instead of the empty-state message.
    val loading = remember { mutableStateOf(true) }
    val appending = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val toast = remember { mutableStateOf<String?>(null) }
    // Never read for its value; it is a key of the load effect, so incrementing it forces a
    // reload.
    val tick = remember { mutableIntStateOf(0) }
    val selectMode = remember { mutableStateOf(false) }
    // Always replaced with a new set rather than mutated in place, so each change is a state write
    // that recomposes.
    val selected = remember { mutableStateOf<Set<String>>(emptySet()) }
    val showMore = remember { mutableStateOf(false) }
    val showFilter = remember { mutableStateOf(false) }
    val showSort = remember { mutableStateOf(false) }
    val mergeUndo = remember { mutableStateOf<MergeUndoUi?>(null) }
    val subjects = remember { mutableStateOf<List<Subject>>(emptyList()) }
    val kps = remember { mutableStateOf<List<Kp>>(emptyList()) }
    val causes = remember { mutableStateOf<List<String>>(emptyList()) }
    val listState = rememberLazyListState()

    // Runs once. runCatching swallows any failure and leaves the lists empty, which hides the
    // knowledge-point and cause sections of the filter dialog. Only names are kept for causes, and
    // those names are what the cause chips compare against.
    LaunchedEffect(Unit) {
        withContext(Dispatchers.IO) {
            runCatching {
                subjects.value = repo.subjects()
                kps.value = repo.kps()
                causes.value = repo.tags().filter { it.id.startsWith("cause_") }.map { it.name }
            }
        }
    }
    // Any change to filter (including each keystroke in the keyword field), sort or tick cancels
    // the running load and starts a new one. On success the list is replaced, not merged, and
    // requestedOffsets is cleared so paging restarts from the new size. On failure the old list
    // stays and only the error text is set.
    LaunchedEffect(filter.value, sort.value, tick.intValue) {
        loading.value = true
        val r = withContext(Dispatchers.IO) { p07BookScreen2Result(repo, pageSize, filter, sort) }
        r.onSuccess { (page, count) ->
            list.clear(); list.addAll(page); total.intValue = count; requestedOffsets.clear(); error.value = null
        }.onFailure { error.value = it.message ?: "加载失败" }
        loading.value = false
    }
    // Keyed on listState, so collection starts once. The collector is given state holders, not
    // values, so each append reads the current filter and sort.
    LaunchedEffect(listState) {
        snapshotFlow(BookScrollPosition(listState)).collect(
            BookLoadMoreCollector<Unit>(list, total, requestedOffsets, scope, loading, appending, repo, pageSize, filter, sort)
        )
    }
    // A new message restarts the 2.5-second timer. Writing the same text again does not change the
    // key, so the running timer is not restarted.
    LaunchedEffect(toast.value) {
        if (toast.value != null) { delay(2500); toast.value = null }
    }
    // Built once with no keys. Its lambdas capture state holders, so they stay current across
    // recompositions. Delete and mastered bump tick whether or not the repo call succeeded, so the
    // list reloads either way.
    val rowActions = remember {
        BookRowActions(
            open = OpenDetailLambda(nav),
            toggleSelect = { id -> selected.value = if (id in selected.value) selected.value - id else selected.value + id },
            delete = { id ->
                scope.launch {
                    val r = withContext(Dispatchers.IO) { softDeleteOne(repo, id) }
                    toast.value = if (r.isSuccess) "已移到回收站" else "删除失败"
                    tick.intValue++
                }
            },
            mastered = { id ->
                scope.launch {
                    val r = withContext(Dispatchers.IO) { markOneMastered(repo, id) }
                    toast.value = if (r.isSuccess) "已标记为已掌握" else "标记失败"
                    tick.intValue++
                }
            },
        )
    }

    // In select mode the title is blank and the top actions are hidden, because the selection row
    // below shows the count and the batch buttons.
    PageScaffold(
        title = if (selectMode.value) "" else "错题本",
        topActions = {
            if (!selectMode.value) {
                TextButton(onClick = { showFilter.value = true }) { Text("筛选") }
                Box {
                    TextButton(onClick = { showSort.value = true }) { Text(SortLabels.getValue(sort.value)) }
                    DropdownMenu(expanded = showSort.value, onDismissRequest = { showSort.value = false }) {
                        SortLabels.forEach { (mode, label) ->
                            DropdownMenuItem(text = { Text(label) }, onClick = PickSortModeAction({ sort.value = it; showSort.value = false }, mode))
                        }
                    }
                }
                Box {
                    TextButton(onClick = { showMore.value = true }) { Text("更多") }
                    DropdownMenu(expanded = showMore.value, onDismissRequest = { showMore.value = false }) {
                        DropdownMenuItem(text = { Text("多选") }, onClick = ShowSelectModeAction(showMore, selectMode))
                        DropdownMenuItem(text = { Text("撤销最近合并") }, onClick = AskUndoMergeAction(scope, showMore, repo, toast, mergeUndo))
                        DropdownMenuItem(text = { Text("回收站") }, onClick = NavigateTrashAction(nav, showMore))
                        DropdownMenuItem(text = { Text("分类管理") }, onClick = NavigateClassesAction(nav, showMore))
                    }
                }
            }
        },
        scrollable = false,
    ) {
        // The selection helpers are invoked directly as functions, and the two button groups
        // receive this RowScope as an argument.
        if (selectMode.value) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.weight(1f)) { BookSelectionTitle(selected)() }
                BookSelectionActions(list, selected, scope, repo, toast, selectMode, tick)(this)
                BookSelectionCancel(selected, selectMode)(this)
            }
        }
        // Writing the keyword straight into filter restarts the load effect on every keystroke.
        OutlinedTextField(
            value = filter.value.keyword,
            onValueChange = { filter.value = filter.value.copy(keyword = it) },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("搜题干、笔记、知识点、标签") },
            singleLine = true,
        )
        // Every field except the keyword is compared with a default QFilter. Example: keyword
        // "abc" with everything else default gives false, while picking a subject gives true. The
        // empty-state text below also checks the keyword.
        val active = filter.value.copy(keyword = "") != QFilter()
        if (active) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Hint("已筛选 · 共 ${total.intValue} 道")
                // The lambda keeps the typed keyword on whatever filter it is given.
                TextLink("清除筛选", onClick = ClearFilterAction { filter.value = it.copy(keyword = filter.value.keyword) })
            }
        }
        toast.value?.let { Text(it, color = MaterialTheme.colorScheme.primary, fontSize = TextSizes.aux) }
        // Retry only bumps tick, which reruns the load effect with the current filter and sort.
        error.value?.let { ErrorCard(it, onRetry = { tick.intValue++ }) }
        when {
            // The spinner shows only when nothing is loaded. During a reload with items on screen,
            // the old list stays visible until the new page replaces it.
            loading.value && list.isEmpty() -> LoadingBlock()
            list.isEmpty() -> EmptyState(if (active || filter.value.keyword.isNotBlank()) "没有符合条件的题目" else "错题本还是空的")
            else -> LazyColumn(
                Modifier.fillMaxWidth().weight(1f),
                state = listState,
                content = P07BookScreenLazyColumnContent(list, rowActions, selectMode, selected, total, requestedOffsets, scope, loading, appending, repo, pageSize, filter, sort),
            )
        }
    }

    // The applied filter takes the current keyword, so the dialog changes only the other fields.
    if (showFilter.value) {
        BookFilterDialog(filter.value, subjects.value, kps.value, causes.value, onDismiss = { showFilter.value = false }) {
            filter.value = it.copy(keyword = filter.value.keyword)
            showFilter.value = false
        }
    }
    // The dialog shows whenever mergeUndo is non-null. Tapping outside or pressing the dismiss
    // button clears it without reverting anything.
    mergeUndo.value?.let { undoUi ->
        AlertDialog(
            onDismissRequest = BookDismissMergeUndo(mergeUndo),
            title = { Text("撤销最近一次合并？") },
            text = { Text("「${undoUi.preview}」会拆回合并前的题目。") },
            confirmButton = { TextButton(onClick = BookUndoMergeAction(undoUi, scope, mergeUndo, repo, toast, tick)) { Text("撤销合并") } },
            dismissButton = { TextButton(onClick = BookDismissMergeUndo(mergeUndo)) { Text("算了") } },
        )
    }
}

/** 筛选面板：在草稿上选学科、知识点、错因、熟练度，「应用」后才查询。 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun BookFilterDialog(
    current: QFilter,
    subjects: List<Subject>,
    kps: List<Kp>,
    causes: List<String>,
    onDismiss: () -> Unit,
    onApply: (QFilter) -> Unit,
) {
    // Remembered without keys, so the draft is seeded from current only when the dialog enters
    // composition. Closing the dialog removes it, so each opening starts from the applied filter.
    val draft = remember { mutableStateOf(current) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("筛选") },
        text = {
            Column(Modifier.padding(vertical = Dimens.s1)) {
                Text("学科", fontSize = TextSizes.note)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(Dimens.s1)) {
                    FilterChip(draft.value.subjectId == null, ResetDraftAction(draft), { Text("全部") })
                    subjects.forEach { s ->
                        FilterChip(draft.value.subjectId == s.id, {
                            // kpId is cleared after a subject is picked, because the
                            // knowledge-point chips depend on the subject.
                            PickSubjectAction(s, draft)(); draft.value = draft.value.copy(kpId = null)
                        }, { Text(s.name) })
                    }
                }
                // Only child knowledge points (non-null parentId) of the draft subject are listed.
                // With no subject chosen, only points whose subjectId is also null match. take(30)
                // caps the chips at thirty.
                val ofSubject = kps.filter { it.subjectId == draft.value.subjectId && it.parentId != null }
                if (ofSubject.isNotEmpty()) {
                    Text("知识点", fontSize = TextSizes.note)
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(Dimens.s1)) {
                        ofSubject.take(30).forEach { k ->
                            FilterChip(draft.value.kpId == k.id, {
                                // Tapping the chosen chip again clears the choice, so at most one
                                // point is picked. The cause and mastery chips below work the same
                                // way.
                                draft.value = draft.value.copy(kpId = if (draft.value.kpId == k.id) null else k.id)
                            }, { Text(k.name) })
                        }
                    }
                }
                if (causes.isNotEmpty()) {
                    Text("错因", fontSize = TextSizes.note)
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(Dimens.s1)) {
                        causes.forEach { c ->
                            FilterChip(draft.value.cause == c, {
                                draft.value = draft.value.copy(cause = if (draft.value.cause == c) null else c)
                            }, { Text(c) })
                        }
                    }
                }
                // The 0 to 4 choices match the "/4" scale shown on each row.
                Text("熟练度", fontSize = TextSizes.note)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(Dimens.s1)) {
                    (0..4).forEach { m ->
                        FilterChip(draft.value.mastery == m, {
                            draft.value = draft.value.copy(mastery = if (draft.value.mastery == m) null else m)
                        }, { Text("$m") })
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = ApplyFilterAction(onApply, draft)) { Text("应用") } },
        dismissButton = { TextButton(onClick = ClearFilterAction(onApply)) { Text("清空") } },
    )
}

/** 题本一行：非多选时点开详情，多选时切换选中。 */
@Composable
internal fun LazyItemScope.BookQuestionRow(
    question: Question,
    rowActions: BookRowActions,
    selectMode: MutableState<Boolean>,
    selected: MutableState<Set<String>>,
) {
    // Recomputed only when question changes by equality, not on every recomposition.
    val ui = remember(question) { toBookRowUi(question) }
    BookRow(ui, selectMode.value, selected.value.contains(ui.id), rowActions)
}

/**
 * The stem falls back to stemPlain when blank, then to a fixed label if the summary is still
 * blank. Example: five kp names give two pills plus extraKp 3, and one name gives extraKp 0
 * because 1 − 2 is clamped to 0.
 */
internal fun toBookRowUi(q: Question): BookRowUi = BookRowUi(
    id = q.id,
    stem = questionSummary(q.stem.ifBlank { q.stemPlain }).ifBlank { "图片题" },
    subjectName = q.subjectName,
    kpTop = q.kpNames.take(2),
    extraKp = (q.kpNames.size - 2).coerceAtLeast(0),
    mastery = q.mastery,
    wrongCount = q.wrongCount,
    needsReview = q.needsReview,
)

@OptIn(ExperimentalFoundationApi::class, ExperimentalLayoutApi::class)
@Composable
internal fun BookRow(ui: BookRowUi, selectMode: Boolean, selected: Boolean, actions: BookRowActions) {
    // In select mode, tapping the whole card and tapping the checkbox both toggle the same id.
    CardBox(Modifier.clickable { if (selectMode) actions.toggleSelect(ui.id) else actions.open(ui.id) }) {
        Row(verticalAlignment = Alignment.Top) {
            if (selectMode) Checkbox(selected, { actions.toggleSelect(ui.id) })
            Column(Modifier.weight(1f)) {
                Text(ui.stem, fontSize = TextSizes.body, maxLines = 2, overflow = TextOverflow.Ellipsis)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(Dimens.s1)) {
                    if (ui.subjectName.isNotBlank()) Pill(ui.subjectName)
                    ui.kpTop.forEach { Pill(it) }
                    if (ui.extraKp > 0) Pill("+${ui.extraKp}")
                    if (ui.needsReview) Pill("待复核")
                }
                Hint("错 ${ui.wrongCount} 次 · 熟练度 ${ui.mastery}/4")
            }
        }
        // Per-row actions are hidden in select mode. "标记已掌握" shows only below mastery 4.
        if (!selectMode) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                if (ui.mastery < 4) TextLink("标记已掌握", onClick = { actions.mastered(ui.id) })
                TextLink("删除", onClick = { actions.delete(ui.id) })
            }
        }
    }
}

/** 取下一页接到列表末尾；同一偏移只请求一次，正在加载时不再发起。 */
internal fun loadMore(
    list: SnapshotStateList<Question>,
    requestedOffsets: MutableSet<Int>,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    appending: MutableState<Boolean>,
    total: MutableIntState,
    repo: Repo,
    pageSize: Int,
    filter: MutableState<QFilter>,
    sort: MutableState<SortMode>,
) {
    // The offset is the number of items already loaded.
    val offset = list.size
    // add runs last, so a call rejected by an earlier check does not record its offset. Example:
    // with 20 loaded of 50, the first call records 20 and fetches; a second call at 20 returns
    // because add gives false.
    if (loading.value || appending.value || offset >= total.intValue || !requestedOffsets.add(offset)) return
    appending.value = true
    scope.launch {
        val page = withContext(Dispatchers.IO) { loadMoreQuestions(repo, pageSize, offset, filter, sort) }
        // Items whose ids are already in the list are dropped, so the list can grow by less than a
        // full page.
        val have = list.mapTo(HashSet()) { it.id }
        list.addAll(page.filter { it.id !in have })
        // 空页（出错）时放开这个偏移，允许再点一次。
        if (page.isEmpty()) requestedOffsets.remove(offset)
        appending.value = false
    }
}

internal fun selectAll(list: SnapshotStateList<Question>, selected: MutableState<Set<String>>) {
    // A LinkedHashSet keeps the ids in list order.
    selected.value = list.mapTo(LinkedHashSet()) { it.id }
}

internal fun deleteSelected(
    scope: CoroutineScope, selected: MutableState<Set<String>>, repo: Repo, toast: MutableState<String?>,
    selectMode: MutableState<Boolean>, tick: MutableIntState,
) {
    // The ids are copied before launching, so later selection changes do not alter the batch and
    // the toast count matches it. An empty selection returns with no toast.
    val ids = selected.value.toList()
    if (ids.isEmpty()) return
    scope.launch {
        // The helper's result is not inspected, so the toast reports the count of ids whatever
        // happened. The selection is then cleared, select mode left and the list reloaded.
        withContext(Dispatchers.IO) { deleteSelectedIds(ids, repo) }
        toast.value = "已删除 ${ids.size} 道，可在回收站恢复"
        selected.value = emptySet(); selectMode.value = false; tick.intValue++
    }
}

/**
 * Same flow as deleteSelected, with markSelectedMastered as the repo step.
 */
internal fun markSelected(
    scope: CoroutineScope, selected: MutableState<Set<String>>, repo: Repo, toast: MutableState<String?>,
    selectMode: MutableState<Boolean>, tick: MutableIntState,
) {
    val ids = selected.value.toList()
    if (ids.isEmpty()) return
    scope.launch {
        withContext(Dispatchers.IO) { markSelectedMastered(ids, repo) }
        toast.value = "已将 ${ids.size} 道标记为已掌握"
        selected.value = emptySet(); selectMode.value = false; tick.intValue++
    }
}

/** 查最近一条可撤销的合并；有则弹确认，没有则提示。 */
internal fun askUndoMerge(
    scope: CoroutineScope, showMore: MutableState<Boolean>, repo: Repo, toast: MutableState<String?>,
    mergeUndo: MutableState<MergeUndoUi?>,
) {
    // The menu closes at once, before the lookup finishes.
    showMore.value = false
    scope.launch {
        // A null result means there is nothing to undo and only sets a toast. A non-null result
        // opens the confirm dialog.
        withContext(Dispatchers.IO) { undoMergeLookup(repo) }
            .onSuccess { if (it == null) toast.value = "没有可撤销的合并" else mergeUndo.value = it }
            .onFailure { toast.value = "查询合并记录失败" }
    }
}

internal fun doUndoMerge(
    scope: CoroutineScope, mergeUndo: MutableState<MergeUndoUi?>, repo: Repo, toast: MutableState<String?>,
    tick: MutableIntState, undoUi: MergeUndoUi,
) {
    // Clearing first closes the dialog right away, so its confirm button cannot be pressed again
    // while the undo runs.
    mergeUndo.value = null
    scope.launch {
        val r = withContext(Dispatchers.IO) { undoMergeResult(repo, undoUi) }
        // Only a result of exactly true counts as success; false, null or a failure all show
        // "撤销失败". tick reloads in every case.
        toast.value = if (r.getOrNull() == true) "已撤销合并" else "撤销失败"
        tick.intValue++
    }
}
