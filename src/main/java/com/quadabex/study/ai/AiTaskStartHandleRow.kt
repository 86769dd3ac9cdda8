/*
 * Callback that publishes task snapshots into a shared state flow, guarded by task id.
 */
package com.quadabex.study.ai

import kotlinx.coroutines.flow.MutableStateFlow

// 仅在尚无快照或快照属于同一任务时更新，避免被其它任务的行覆盖。
internal class AiTaskStartHandleRow(private val flow: MutableStateFlow<AiTaskSnapshot?>) : (AiTaskSnapshot) -> Unit {
    override fun invoke(row: AiTaskSnapshot) {
        val cur: AiTaskSnapshot? = this.flow.value
        // Example: if the flow holds task 7, a row for task 9 is dropped and a new row for task 7
        // replaces it.
        if (cur == null || cur.id == row.id) {
            this.flow.value = row
        }
    }
}
