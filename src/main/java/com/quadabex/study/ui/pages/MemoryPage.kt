/*
 * Builds a management page for stored memory cards. It holds toggles and numeric fields saved to
 * app settings, pending suggestions, cluster assignments awaiting confirmation, a searchable card
 * list, a growth-history dialog and an encrypted backup. Writes go through the local mutate
 * helper, which runs the work with the busy flag set and then increments revision. The
 * LaunchedEffect keyed on revision then reloads cards, suggestions and cluster candidates through
 * MemoryScreenLoader and recomputes the audit line. The action and loader classes receive the
 * MutableState holders themselves rather than snapshots of their values. Each dialog is driven by
 * state: a non-null card, a non-blank string or a true flag shows it, and resetting that state
 * hides it.
 */
package com.quadabex.study.ui.pages

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.quadabex.study.app
import com.quadabex.study.memory.MemoryCard
import com.quadabex.study.memory.MemoryHistory
import com.quadabex.study.memory.MemorySuggestion
import com.quadabex.study.memory.PalaceAlgorithms
import com.quadabex.study.memory.memoryFailureMessage
import com.quadabex.study.semantic.ClusterCandidate
import com.quadabex.study.ui.components.PageScaffold
import com.quadabex.study.ui.components.StemText
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * None of the remember calls here has a key, so the setting-backed values are read from settings
 * once, when the screen enters composition. A setting changed elsewhere while the page stays
 * composed is not picked up.
 */
@Composable fun MemoryScreen(nav: NavHostController) {
    val context = LocalContext.current
    val memory = app.memory
    val settings = app.settings
    val scope = rememberCoroutineScope()
    var enabled by remember { mutableStateOf(settings.getBool("memoryEnabled", true)) }
    // Several values keep their MutableState holder in a val because that holder is passed into
    // the action and loader classes below. The delegated property beside each one gives this
    // composable plain access to the same value.
    val wanderState = remember { mutableStateOf(settings.getBool("memoryWander", false)) }
    val wander by wanderState
    var batchText by remember { mutableStateOf(settings.getInt("memoryBatchSize", 10).toString()) }
    var audit by remember { mutableStateOf("") }
    val cardsState = remember { mutableStateOf(emptyList<MemoryCard>()) }
    var cards by cardsState
    val suggestionsState = remember { mutableStateOf(emptyList<MemorySuggestion>()) }
    var suggestions by suggestionsState
    val semanticSummary = remember { mutableStateOf("") }
    var editing by remember { mutableStateOf<MemoryCard?>(null) }
    val viewingState = remember { mutableStateOf("") }
    var viewing by viewingState
    var deleting by remember { mutableStateOf<MemoryCard?>(null) }
    val messageState = remember { mutableStateOf("") }
    var message by messageState
    val busyState = remember { mutableStateOf(false) }
    val busy by busyState
    val revisionState = remember { mutableIntStateOf(0) }
    var revision by revisionState
    val clusterState = remember { mutableStateOf(emptyList<Pair<String, List<ClusterCandidate>>>()) }
    val clusterCandidates by clusterState
    val reviewSemanticAuditState = remember { mutableStateOf(settings.getBool("reviewSemanticAudit", true)) }
    val reviewSemanticAudit by reviewSemanticAuditState
    var reviewLogicAudit by remember { mutableStateOf(settings.getBool("reviewLogicAudit", true)) }
    var reviewAuditLimitText by remember { mutableStateOf(settings.getInt("reviewAuditLimit", 3).toString()) }
    // Caps how many filtered cards are rendered. It is reset to 50 whenever either filter chip is
    // tapped and raised by 20 per load-more tap.
    var cardLimit by remember { mutableIntStateOf(50) }
    var query by remember { mutableStateOf("") }
    val growthLimitState = remember { mutableIntStateOf(20) }
    var growthLimit by growthLimitState
    val growthState = remember { mutableStateOf<MemoryHistory?>(null) }
    var growth by growthState
    var showGrowth by remember { mutableStateOf(false) }
    var clearingAll by remember { mutableStateOf(false) }
    // Lives only in composition memory and is never written to settings. Each launcher callback
    // copies it to a CharArray and blanks the field before handing it on.
    var backupPassword by remember { mutableStateOf("") }
    var editText by remember { mutableStateOf("") }

    // Reload cards, suggestions and cluster candidates whenever the revision changes
    LaunchedEffect(revision) {
        try {
            withContext(Dispatchers.IO) {
                MemoryScreenLoader(memory, semanticSummary, cardsState, suggestionsState, clusterState)(this)
                // Runs after the loader inside the same IO context, reading the three state
                // holders once it returns. It counts cards with candidate status, all suggestions,
                // and the number of questions that have cluster candidates.
                audit = "待确认 ${cards.count { it.status == "candidate" }} · 建议 ${suggestions.size} · 簇归属 ${clusterCandidates.size}"
            }
        } catch (failure: CancellationException) {
            // Rethrown because a new revision or leaving the screen cancels this effect. Catching
            // it as a Throwable would turn normal cancellation into an error message.
            throw failure
        } catch (failure: Throwable) {
            // Any other failure from the loader or the audit text is shown through the message
            // line, and the effect ends until revision changes again.
            message = memoryFailureMessage(failure)
        }
    }
    // Runs the block off the main thread, then bumps the revision so the page reloads
    // Only the block runs on Dispatchers.IO. Any state it assigns, such as message, viewing or
    // growth, is written from that context. A failed write still clears busy and triggers a
    // reload, so the page shows what was actually stored.
    fun mutate(block: () -> Unit) = mutate(scope, busyState, messageState, revisionState, block)
    val exporter = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // The password is copied and the field blanked before the background work starts. The
        // field is therefore empty as soon as a file is picked, whether or not the export later
        // succeeds.
        val password = backupPassword.toCharArray(); backupPassword = ""
        mutate(ExportMemory(memory, password, context, uri, messageState))
    }
    val importer = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // Same hand-off as the exporter: a dismissed picker keeps the password, and a chosen file
        // clears it before the restore runs.
        val password = backupPassword.toCharArray(); backupPassword = ""
        mutate(RestoreMemory(context, uri, memory, password, messageState))
    }

    PageScaffold("记忆与图式簇", onBack = { nav.popBackStack() }) {
        Text("对话记忆", style = MaterialTheme.typography.titleMedium)
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            // The switch flips local state at once so the control responds immediately. The new
            // value is then persisted in the background, and the resulting revision bump reloads
            // the lists.
            Text("启用记忆", Modifier.weight(1f)); Switch(enabled, { enabled = it; mutate { settings.putBool("memoryEnabled", it) } })
        }
        // Only digits are kept, at most three, so the field can hold 0–999. The start button below
        // enables only for values 1–100.
        OutlinedTextField(batchText, { batchText = it.filter(Char::isDigit).take(3) }, label = { Text("记忆批量") }, singleLine = true, supportingText = { Text("每次将题号连续对话发送给云端教师 Agent；临时进度写入本机受保护空间，完成后清理") }, modifier = Modifier.fillMaxWidth())
        TextButton({ mutate {
            // The value is checked again inside the block because the text can change between
            // enabling and the click. An empty field gives null, and both null and out-of-range
            // numbers fail the range test; for example, "150" sets the error message and nothing
            // is saved.
            val count = batchText.toIntOrNull()
            if (count in 1..100) {
                // The !! cannot throw because the range test above has already excluded null. The
                // batch size is stored before consolidateNow is called.
                settings.putInt("memoryBatchSize", count!!)
                app.memory.consolidateNow()
            } else message = "批量必须是 1-100"
        } }, enabled = !busy && batchText.toIntOrNull() in 1..100) { Text("开始记忆") }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Text("闲逛建议", Modifier.weight(1f))
            Switch(wander, WanderToggle(wanderState, settings, scope, busyState, messageState, revisionState))
        }
        Text(memory.status, style = MaterialTheme.typography.bodySmall)
        Text(app.learning.status, style = MaterialTheme.typography.bodySmall)
        Text(semanticSummary.value, style = MaterialTheme.typography.bodySmall)
        Text(audit, style = MaterialTheme.typography.bodySmall)
        TextButton(RetrySemanticClick(messageState, scope, busyState, revisionState), enabled = !busy) { Text("重新整理") }
        // Bumps revision directly, so the page reloads without setting the busy flag and without
        // any write.
        TextButton({ revision += 1 }) { Text("刷新") }
        if (suggestions.isNotEmpty()) {
            Text("待确认建议", style = MaterialTheme.typography.titleMedium)
            suggestions.forEach { item ->
                Text(item.body)
                Row {
                    TextButton(SuggestionAction(item, cardsState, memory, viewingState, scope, busyState, messageState, revisionState), enabled = !busy) { Text("查看") }
                    TextButton(AcceptSuggestionClick(memory, item, messageState, scope, busyState, revisionState), enabled = !busy) { Text("填入待确认") }
                    TextButton(IgnoreSuggestionClick(memory, item, messageState, scope, busyState, revisionState), enabled = !busy) { Text("拒绝本轮") }
                }
                HorizontalDivider()
            }
        }
        HorizontalDivider(); Text("复习变式审核", style = MaterialTheme.typography.titleMedium)
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Text("本地相似度审核", Modifier.weight(1f)); Switch(reviewSemanticAudit, SemanticAuditToggle(reviewSemanticAuditState, settings, scope, busyState, messageState, revisionState))
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Text("云端逻辑审核", Modifier.weight(1f)); Switch(reviewLogicAudit, { reviewLogicAudit = it; mutate { settings.putBool("reviewLogicAudit", it) } })
        }
        // Only digits are kept, at most two, so the field holds 0–99. The apply button enables
        // only for values 1–10.
        OutlinedTextField(reviewAuditLimitText, { reviewAuditLimitText = it.filter(Char::isDigit).take(2) }, label = { Text("连续拒绝次数") }, singleLine = true, supportingText = { Text("范围 1-10") }, modifier = Modifier.fillMaxWidth())
        TextButton({ mutate {
            settings.putInt("reviewAuditLimit", reviewAuditLimitText.toInt()); message = "复习变式审核设置已保存"
        } }, enabled = !busy && reviewAuditLimitText.toIntOrNull() in 1..10) { Text("应用审核设置") }
        HorizontalDivider(); Text("图式簇归属确认", style = MaterialTheme.typography.titleMedium)
        if (clusterCandidates.isEmpty()) Text("暂无待确认归属", style = MaterialTheme.typography.bodySmall)
        // Only the first 20 questions with pending cluster candidates are listed, while the audit
        // line counts all of them.
        clusterCandidates.take(20).forEach { (questionId, candidates) ->
            val stem = remember(questionId) { app.repo.question(questionId)?.stem ?: "" }
            StemText(stem, maxLines = 3, selectable = false)
            candidates.forEach { candidate ->
                TextButton(MemoryScreenConfirmCandidateMutation(questionId, candidate, scope, busyState, messageState, revisionState), enabled = !busy) {
                    MemoryScreenCandidateLabel(candidate)
                }
            }
            TextButton(MemoryScreenUnlinkCandidateMutation(questionId, scope, busyState, messageState, revisionState)) { Text("全部忽略") }
            HorizontalDivider()
        }
        Text("记忆记录", style = MaterialTheme.typography.titleMedium)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            FilterChip(!showGrowth, { showGrowth = false; cardLimit = 50 }, { Text("有效记忆") })
            FilterChip(showGrowth, { showGrowth = true; cardLimit = 50 }, { Text("生长历史") })
        }
        OutlinedTextField(query, { query = it }, label = { Text("搜索记忆") }, modifier = Modifier.fillMaxWidth())
        // The growth view shows superseded, rejected, expired and archived cards, and the main
        // view shows active and candidate cards. A card with any other status appears in neither
        // view.
        val visibleCards = cards.filter {
            (if (showGrowth) it.status in setOf("superseded", "rejected", "expired", "archived") else it.status in setOf("active", "candidate")) &&
                (query.isBlank() || (it.body + it.room + it.status).contains(query, ignoreCase = true))
        }
        // Shows the full filtered count, even when fewer cards are rendered.
        Text("${visibleCards.size} 条", style = MaterialTheme.typography.bodySmall)
        // With 75 matching cards, 50 are rendered and the load-more button appears. One tap raises
        // the limit to 70 and a second to 90, after which all 75 show and the button disappears.
        visibleCards.take(cardLimit).forEach { card ->
            Column(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
                Text("${card.room} · ${card.kind} · ${memoryStatus(card.status)}", style = MaterialTheme.typography.labelMedium)
                Text(card.body, style = MaterialTheme.typography.bodyMedium)
                Text("${card.perspective} · 置信度 ${"%.2f".format(card.confidence)} · v${card.version}", style = MaterialTheme.typography.bodySmall)
                Text("复习显著性 ${"%.2f".format(card.salience)}", style = MaterialTheme.typography.bodySmall)
                // The checkbox value is the literal false, so it never appears ticked. Tapping it
                // only hands control to MarkResolvedConfirmed.
                if (!showGrowth && card.openLoop) Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(false, MarkResolvedConfirmed(memory, card, messageState, scope, busyState, revisionState), enabled = !busy); Text("待完成", style = MaterialTheme.typography.bodySmall)
                }
                Row {
                    TextButton(LoadDetailConfirmed(memory, card, viewingState, scope, busyState, messageState, revisionState)) { Text("查看") }
                    TextButton(LoadHistoryConfirmed(memory, card, growthLimitState, growthState, scope, busyState, messageState, revisionState)) { Text("生长") }
                    // Edit appears only in the main view. Retired cards in growth history can be
                    // viewed, traced and deleted, but not edited.
                    if (!showGrowth) IconButton({ editing = card; editText = card.body }) { Icon(Icons.Default.Edit, "编辑") }
                    // Opens the same dialog as the edit icon, so saving it calls memory.correct on
                    // the candidate with the dialog text.
                    if (card.status == "candidate") IconButton({ editing = card; editText = card.body }) { Icon(Icons.Default.Check, "确认") }
                    IconButton({ deleting = card }) { Icon(Icons.Default.Delete, "删除") }
                }
                if (card.status == "candidate") TextButton(RejectCandidateConfirmed(memory, card, messageState, scope, busyState, revisionState), enabled = !busy) { Text("以后不要再记忆") }
            }
            HorizontalDivider()
        }
        if (visibleCards.size > cardLimit) TextButton({ cardLimit += 20 }) { Text("加载更多") }
        if (visibleCards.isEmpty()) Text("暂无记忆")
        Text("加密备份", style = MaterialTheme.typography.titleMedium)
        OutlinedTextField(backupPassword, { backupPassword = it }, label = { Text("备份密码（不保存）") }, visualTransformation = PasswordVisualTransformation(), singleLine = true, modifier = Modifier.fillMaxWidth())
        Row {
            // Both backup buttons need at least eight password characters and no running task. The
            // exporter offers the given file name as the default in the picker.
            TextButton({ exporter.launch("quadabex-memory.enc") }, enabled = backupPassword.length >= 8 && !busy) { Text("加密备份") }
            // The restore picker accepts JSON, plain text and generic binary MIME types.
            TextButton({ importer.launch(arrayOf("application/json", "text/plain", "application/octet-stream")) }, enabled = backupPassword.length >= 8 && !busy) { Text("恢复备份") }
        }
        TextButton({ clearingAll = true }, enabled = !busy) { Text("清空全部记忆与记忆图") }
        if (message.isNotBlank()) Text(message, style = MaterialTheme.typography.bodySmall)
        if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
    }
    // Copied to a local val so the dialog lambdas capture a smart-cast, non-null card that stays
    // fixed after editing is reset to null.
    val editingCard = editing
    // Editing is cleared only after correct returns. If correct throws, the dialog stays open with
    // the typed text still in place.
    if (editingCard != null) AlertDialog({ editing = null }, confirmButton = { TextButton({ mutate { memory.correct(editingCard.id, editText); editing = null } }, enabled = editText.isNotBlank()) { Text("保存") } }, dismissButton = { TextButton({ editing = null }) { Text("取消") } }, title = { Text("编辑记忆") }, text = { OutlinedTextField(editText, { editText = it }, label = { Text("记忆") }) })
    val deletingCard = deleting
    // Deleting is cleared after delete returns, so a failed delete leaves the confirmation open.
    if (deletingCard != null) AlertDialog({ deleting = null }, confirmButton = { TextButton({ mutate { memory.delete(deletingCard.id); deleting = null } }) { Text("删除") } }, dismissButton = { TextButton({ deleting = null }) { Text("取消") } }, title = { Text("删除记忆") }, text = { Text("删除这条记忆后不会用于后续代答，是否继续？") })
    // clearingAll is reset before mutate, so the confirmation closes at once while the clear runs
    // in the background under the busy flag.
    if (clearingAll) AlertDialog({ clearingAll = false }, title = { Text("清空记忆") }, confirmButton = { TextButton({ clearingAll = false; mutate { memory.clear() } }) { Text("彻底清空") } }, dismissButton = { TextButton({ clearingAll = false }) { Text("取消") } })
    // A blank viewing string means no detail dialog is shown. When shown, the text scrolls and its
    // height is capped at 440dp.
    if (viewing.isNotBlank()) AlertDialog({ viewing = "" }, title = { Text("详情") }, text = { Text(viewing, Modifier.heightIn(max = 440.dp).verticalScroll(rememberScrollState())) }, confirmButton = { TextButton({ viewing = "" }) { Text("关闭") } })
    val history = growth
    if (history != null) {
        AlertDialog({ growth = null }, confirmButton = { TextButton({ growth = null }) { Text("关闭") } }, title = { Text("生长历史") }, text = {
            Column(Modifier.heightIn(max = 480.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Labels are numbered over the whole history list, not just the rendered part, so
                // a link to a card beyond growthLimit still gets its "记录 n" label. Link targets
                // outside this history fall back to their raw id.
                val cardNames = history.cards.mapIndexed { index, card -> card.id to "记录 ${index + 1}" }.toMap()
                history.cards.take(growthLimit).forEach { card ->
                    Text("${cardNames[card.id]} · v${card.version} · ${memoryStatus(card.status)}", style = MaterialTheme.typography.titleSmall)
                    Text(card.body)
                    Text("${card.room} · ${card.perspective} · ${"%.2f".format(card.confidence)}", style = MaterialTheme.typography.bodySmall)
                    Text(PalaceAlgorithms.utc(card.authored), style = MaterialTheme.typography.bodySmall)
                    history.links.filter { it.source == card.id }.forEach { link ->
                        val relation = when (link.relation) { "CONTRADICT" -> "与其冲突"; "SHIFT_TO" -> "替代旧记录"; else -> "支持" }
                        Text("$relation：${cardNames[link.target] ?: link.target}${if (link.context.isBlank()) "" else "（${link.context}）"}", style = MaterialTheme.typography.bodySmall)
                    }
                    Text("原文证据 ${card.sources.size} 条", style = MaterialTheme.typography.bodySmall)
                    TextButton({ mutate {
                        // The source text is loaded before growth is cleared, so the detail dialog
                        // replaces the history dialog. If sourceText throws, the history dialog
                        // stays open.
                        viewing = memory.sourceText(card.id); growth = null
                    } }) { Text("查看原文") }
                    HorizontalDivider()
                }
                // The history dialog renders 20 records at first and 20 more per tap. The button
                // appears only while records remain hidden.
                if (history.cards.size > growthLimit) TextButton({
                    growthLimit += 20
                }) { Text("加载更多记录") }
            }
        })
    }
}
/**
 * Maps known status codes to display labels, and an unknown code is shown unchanged.
 */
private fun memoryStatus(status: String) = when (status) { "candidate" -> "待确认"; "active" -> "有效"; "superseded" -> "已替代"; "rejected" -> "已拒绝"; "expired" -> "已过期"; "archived" -> "已归档"; else -> status }
