/*
 * Looks up the AI task snapshot stored under the variant key, which is built from the current
 * session id and question id.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

import com.quadabex.study.ai.AiTaskSnapshot
import com.quadabex.study.app
import com.quadabex.study.data.Question

internal class TaskLoader(
    private val q: Question,
    private val sidState: MutableState<String>,
) {
    // 任务键格式：variant:<会话号>:<题号>
    suspend fun load(): AiTaskSnapshot? =
        app.aiTasks.load("variant:" + sidState.value + ":" + q.id)
}
