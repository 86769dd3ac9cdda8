/*
 * Loads three things for one session id: its message list, its session record and, when the chat
 * task snapshot has a messageId artifact, the citations stored for that message. load returns all
 * three together as a Triple.
 */
package com.quadabex.study.ui.pages

import com.quadabex.study.ai.AiTaskSnapshot
import com.quadabex.study.data.ChatMessage
import com.quadabex.study.data.ChatSession
import com.quadabex.study.data.Repo
import com.quadabex.study.review.StudyCitation

/**
 * 当前 sid 的 effect 数据拉取：消息、会话，以及聊天任务 artifacts 中
 * messageId 所指消息的持久引用（无该 messageId 时为 null）。
 */
internal class ChatDataLoader(
    private val repo: Repo,
    private val sid: String,
    private val chatTask: AiTaskSnapshot?
) {
    fun load(): Triple<List<ChatMessage>, ChatSession?, List<StudyCitation>?> {
        val list: List<ChatMessage> = repo.messages(sid)
        val session = repo.session(sid)
        // This is null when there is no task, no artifacts or no messageId key. In that case the
        // third element is null, not an empty list.
        val replyRefs = chatTask?.artifacts?.get("messageId")?.let {
            repo.studyCitations(it)
        }
        return Triple(list, session, replyRefs)
    }
}
