/*
 * Runs the background part of clearing. It first forgets conversation memory, then clears
 * companion history through the repository.
 */
package com.quadabex.study.ui.pages

import com.quadabex.study.data.Repo
import com.quadabex.study.app

/** clearAll 的后台部分：遗忘对话记忆并清空伴学历史。 */
internal class ClearAllWork(
    private val repo: Repo
) {
    fun run() {
        app.memory.forgetConversations()
        repo.clearCompanionHistory()
    }
}
