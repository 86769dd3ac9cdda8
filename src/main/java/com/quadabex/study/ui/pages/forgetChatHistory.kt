/*
 * Wipes stored conversation memory and companion chat history, in that order.
 */
package com.quadabex.study.ui.pages

import com.quadabex.study.app
import com.quadabex.study.data.Repo

/** 清空对话记忆与陪伴聊天记录。 */
private suspend fun forgetChatHistory(repo: Repo) {
    app.memory.forgetConversations()
    repo.clearCompanionHistory()
}
