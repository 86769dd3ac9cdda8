/*
 * Runs the memory page's write operations and exposes its state holders through thin setters and
 * getters. mutate launches the work and runs block on the IO dispatcher. It turns any failure into
 * a message, then clears busy and bumps revision, which drives the page's reload. The two
 * CoroutineScope extensions only forward to it, using their receiver as the scope.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.quadabex.study.memory.MemoryCard
import com.quadabex.study.memory.MemoryHistory
import com.quadabex.study.memory.MemorySuggestion
import com.quadabex.study.memory.memoryFailureMessage
import com.quadabex.study.semantic.ClusterCandidate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 记忆页的写操作：在 IO 上执行 block，失败写入 message；无论成败都清 busy 并递增 revision 触发重载。
 */
internal fun mutate(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    message: MutableState<String>,
    revision: MutableIntState,
    block: () -> Unit,
) {
    // Launches and returns at once, so callers cannot wait for block to finish.
    scope.launch {
        busy.value = true
        // Catches every Throwable from block and turns it into text through memoryFailureMessage
        // with the "操作" label, so no failure escapes the launched coroutine.
        try { withContext(Dispatchers.IO) { block() } }
        catch (failure: Throwable) { message.value = memoryFailureMessage(failure, "操作") }
        busy.value = false
        // Reached after success and failure alike, so every attempt ends with a reload.
        revision.intValue += 1
    }
}

// 记忆页各状态的读写。
internal fun setDetail(state: MutableState<String>, value: String) { state.value = value }
/**
 * Each setter writes its holder directly; nothing is validated here.
 */
internal fun setMessage(state: MutableState<String>, value: String) { state.value = value }
internal fun setSemanticSummary(state: MutableState<String>, value: String) { state.value = value }
internal fun setRejectionLimit(state: MutableState<String>, value: String) { state.value = value }
internal fun getRejectionLimit(state: MutableState<String>): String = state.value
internal fun setEnabled(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun setHistory(state: MutableState<MemoryHistory?>, value: MemoryHistory?) { state.value = value }
internal fun setHistoryLimit(state: MutableIntState, value: Int) { state.intValue = value }
internal fun getHistoryLimit(state: MutableIntState): Int = state.intValue
internal fun setCards(state: MutableState<List<MemoryCard>>, value: List<MemoryCard>) { state.value = value }
internal fun setSuggestions(state: MutableState<List<MemorySuggestion>>, value: List<MemorySuggestion>) { state.value = value }
internal fun setCandidates(
    state: MutableState<List<Pair<String, List<ClusterCandidate>>>>,
    value: List<Pair<String, List<ClusterCandidate>>>,
) { state.value = value }

/** 同 [mutate]，以作用域为接收者的写法。 */
@JvmName("mutateIn")
internal fun CoroutineScope.mutate(
    busy: MutableState<Boolean>,
    message: MutableState<String>,
    revision: MutableIntState,
    block: () -> Unit,
) = mutate(this, busy, message, revision, block)

/** 卡片操作的入口：与其他写操作共用 busy、message、revision。 */
internal fun CoroutineScope.runMutation(
    busy: MutableState<Boolean>,
    message: MutableState<String>,
    revision: MutableIntState,
    block: () -> Unit,
) = mutate(this, busy, message, revision, block)
