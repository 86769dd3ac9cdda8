/*
 * Composable helpers that follow an AI task by its owner and show its status. rememberAiTask loads
 * the owner's task on the IO dispatcher, then collects observed snapshots into Compose state, so
 * loading finishes before collection starts. AiTaskStatus takes such a snapshot and draws a status
 * line, a stop button while the task is not terminal, an expandable unfinished draft, and a count
 * of kept slots for generate tasks.
 */
package com.quadabex.study.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.quadabex.study.ai.AiTaskSnapshot
import com.quadabex.study.ai.AiTaskState
import com.quadabex.study.app
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun rememberAiTask(owner: String?): AiTaskSnapshot? {
    // Keyed on owner, so a new owner starts again from null instead of showing the previous
    // owner's snapshot.
    val state = remember(owner) { mutableStateOf<AiTaskSnapshot?>(null) }
    // A change of owner cancels this effect, and with it the running collect, before relaunching
    // for the new owner.
    LaunchedEffect(owner) {
        if (owner == null) return@LaunchedEffect
        withContext(Dispatchers.IO) { app.aiTasks.load(owner) }
        app.aiTasks.observe(owner).collect { state.value = it }
    }
    return state.value
}

@Composable
fun AiTaskStatus(snapshot: AiTaskSnapshot?, modifier: Modifier = Modifier) {
    if (snapshot == null) return
    // A task that is DONE stays hidden unless some "usage:" artifact holds "unknown"; then the
    // done message shows with the usage-unknown suffix.
    val unknownUsage = snapshot.artifacts.any { it.key.startsWith("usage:") && it.value == "unknown" }
    if (snapshot.state == AiTaskState.DONE && !unknownUsage) return
    val message = when (snapshot.state) {
        AiTaskState.QUEUED -> "等待处理"
        AiTaskState.RUNNING -> "正在处理"
        AiTaskState.WAITING_FOREGROUND -> "等待回到前台"
        AiTaskState.WAITING_CONFIRMATION -> "等待确认"
        AiTaskState.STOPPED -> "已停止，保留已接收内容"
        AiTaskState.INTERRUPTED -> "任务已中断，可重试"
        // A blank detail falls back to the fixed text, and a null error appends nothing.
        AiTaskState.FAILED -> snapshot.detail.ifBlank { "请求未完成，已保留接收内容" } + snapshot.error?.let { "（$it）" }.orEmpty()
        else -> "已完成"
    }
    // Keyed on the task id, so showing a different task collapses the draft again.
    val expanded = remember(snapshot.id) { mutableStateOf(false) }
    // Chat and companion kinds never get a draft; other kinds fall back to all "partial:" artifact
    // values joined by blank lines, in the map's order.
    val text = if (snapshot.kind in listOf("chat", "companion")) "" else snapshot.text.ifBlank { snapshot.artifacts.filterKeys { it.startsWith("partial:") }.values.joinToString("\n\n") }
    Column(modifier.fillMaxWidth()) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            Text(message + if (unknownUsage && snapshot.state.terminal) " · 用量未知" else "", modifier = Modifier.weight(1f))
            // Stopping goes by owner, not by the snapshot id.
            if (!snapshot.state.terminal) IconButton(onClick = { app.aiTasks.stop(snapshot.owner) }) { Icon(Icons.Default.Close, contentDescription = "停止", tint = MaterialTheme.colorScheme.error) }
        }
        if (snapshot.state.terminal && snapshot.state != AiTaskState.DONE && text.isNotBlank()) {
            TextButton(onClick = { expanded.value = !expanded.value }) { Text(if (expanded.value) "收起未完成草稿" else "查看未完成草稿") }
            if (expanded.value) Text(text)
        }
        if (snapshot.kind == "generate" && snapshot.state != AiTaskState.DONE) {
            // Counts keys only, so two "slot:" entries show as 2 whatever their values.
            val slots = snapshot.artifacts.count { it.key.startsWith("slot:") }
            if (slots > 0) Text("已保留 $slots 道题")
        }
    }
}

/** Holds a reusable composable lambda that draws the stop icon, with a description for stopping a task. */
private val stopTaskIcon: @Composable () -> Unit = { Icon(Icons.Default.Stop, "停止任务") }
