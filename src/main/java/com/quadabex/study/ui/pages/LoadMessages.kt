/*
 * Suspends while fetching all of session sid's messages from repo.
 */
package com.quadabex.study.ui.pages

import com.quadabex.study.data.ChatMessage
import com.quadabex.study.data.Repo

private suspend fun loadMessages(repo: Repo, sid: String): List<ChatMessage> = repo.messages(sid)
