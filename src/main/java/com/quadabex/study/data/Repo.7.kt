package com.quadabex.study.data

import android.content.ContentValues
import android.database.Cursor
import com.quadabex.study.companion.PersonaStore
import com.quadabex.study.util.Dates
import com.quadabex.study.util.now
import com.quadabex.study.util.uuid

class Repo(private val personas: PersonaStore) {
    /**
     * Hooks default to no-op or identity until set.
     */
    private var invalidateAi: ((String?, String?) -> Unit)? = null
    private var decodeChat: (String) -> String = { it }
    private var encodeCompanionChat: (String) -> String = { it }
    private var messageObserver: ((String, String, String, String, Long) -> Unit)? = null

    fun snapshot(): Snapshot {
        val t = now()
        val d7s = Dates.addDays(t, -7)
        val d14s = Dates.addDays(t, -14)
        val d30s = Dates.addDays(t, -30)
        // Index is mastery clamped into 0..4.
        val levels = IntArray(5)
        s().rawQuery(
            "SELECT mastery, COUNT(*) c FROM review_cards r JOIN questions q ON q.id=r.question_id WHERE q.deleted_at IS NULL GROUP BY mastery",
            null,
        ).use { c -> while (c.moveToNext()) levels[c.getInt(0).coerceIn(0, 4)] = c.getInt(1) }
        fun addedSince(ts: Long): Int = s().rawQuery(
            "SELECT COUNT(*) FROM questions WHERE deleted_at IS NULL AND created_at >= ?", arrayOf(ts.toString()),
        ).use { c -> if (c.moveToFirst()) c.getInt(0) else 0 }
        // Filters by day key, not timestamp, so the window covers all of its first day, unlike
        // addedSince.
        fun reviewedSince(ts: Long): Int = s().rawQuery(
            "SELECT COALESCE(SUM(reviewed),0) FROM daily_stats WHERE date >= ?", arrayOf(Dates.dayKey(ts)),
        ).use { c -> if (c.moveToFirst()) c.getInt(0) else 0 }
        fun correctSince(ts: Long): Int = s().rawQuery(
            "SELECT COALESCE(SUM(correct),0) FROM daily_stats WHERE date >= ?", arrayOf(Dates.dayKey(ts)),
        ).use { c -> if (c.moveToFirst()) c.getInt(0) else 0 }
        // Mistakes are reviewed minus correct, floored at 0. For example, 20 reviewed with 17
        // correct gives 3.
        val week = reviewedSince(d7s)
        val correct7 = correctSince(d7s)
        return Snapshot(
            addedLast7 = addedSince(d7s),
            addedPrev7 = addedSince(d14s),
            addedLast30 = addedSince(d30s),
            weekReviewed = week,
            weekAccuracy = correct7,
            weekMistakes = (week - correct7).coerceAtLeast(0),
            masteryLevels = levels,
            streak = streak(),
            overdueCount = overdueCount(),
            totalActive = countQuestions(),
            topWeakPoints = weakPoints().take(3).map { it.title },
        )
    }

    /**
     * Picks the most recently updated question session, or null if there is none.
     */
    fun sessionForQuestion(questionId: String): ChatSession? = s().rawQuery(
        "SELECT * FROM chat_sessions WHERE question_id = ? AND kind = 'question' ORDER BY updated_at DESC LIMIT 1",
        arrayOf(questionId),
    ).use { c -> if (c.moveToFirst()) readSession(c) else null }

    fun createSession(
        questionId: String?,
        kind: String,
        mode: String? = null,
        title: String = "",
        snapshotJson: String? = null,
        personaId: String? = null,
    ): ChatSession {
        val id = uuid()
        val t = now()
        val p = primaryProvider()
        s().insert("chat_sessions", null, ContentValues().apply {
            put("id", id)
            if (questionId != null) put("question_id", questionId)
            put("kind", kind)
            if (mode != null) put("mode", mode)
            // A companion session always gets a persona_id, so later COALESCE lookups match it
            // directly.
            if (kind == "companion") put("persona_id", personaId ?: "companion-default")
            put("title", title)
            put("created_at", t)
            put("updated_at", t)
            if (snapshotJson != null) put("context_snapshot_json", snapshotJson)
            if (p != null) {
                put("provider_id", p.id)
                put("model_id", p.defaultModel)
            }
        })
        // Relies on the row just inserted. If the insert failed, session() returns null and this
        // throws.
        return session(id)!!
    }

    fun session(id: String): ChatSession? = s().rawQuery("SELECT * FROM chat_sessions WHERE id = ?", arrayOf(id))
        .use { c -> if (c.moveToFirst()) readSession(c) else null }

    private fun readSession(c: Cursor) = ChatSession(
        str(c, "id"), strOrNull(c, "question_id"), str(c, "kind"), strOrNull(c, "mode"),
        strOrNull(c, "provider_id"), strOrNull(c, "model_id"), str(c, "title"),
        strOrNull(c, "context_snapshot_json"), int_(c, "messages_count"), int_(c, "tokens_total"),
        bool(c, "safety_flag"), long_(c, "created_at"), long_(c, "updated_at"), strOrNull(c, "persona_id"),
    )

    /**
     * COALESCE makes sessions with a null persona_id count as "companion-default". rowid breaks
     * ties between sessions sharing both timestamps. If none matches, a new session is created for
     * the persona.
     */
    fun companionSession(personaId: String = personas.active().id): ChatSession = s().rawQuery(
        "SELECT * FROM chat_sessions WHERE kind='companion' AND COALESCE(persona_id,?)=?\n" +
            "                ORDER BY updated_at DESC, created_at DESC, rowid DESC LIMIT 1",
        arrayOf("companion-default", personaId),
    ).use { c -> if (c.moveToFirst()) readSession(c) else null } ?: createSession(
        null,
        "companion",
        title = "学习伙伴",
        personaId = personaId,
    )

    fun companionSessionIds(personaId: String): Set<String> = s().rawQuery(
        "SELECT id FROM chat_sessions WHERE kind='companion' AND COALESCE(persona_id,?)=?",
        arrayOf("companion-default", personaId),
    ).use { c -> buildSet { while (c.moveToNext()) add(c.getString(0)) } }

    /**
     * decodeChat is applied to every message regardless of session kind. By default it returns
     * content unchanged.
     */
    fun messages(sessionId: String): List<ChatMessage> = s().rawQuery(
        "SELECT * FROM chat_messages WHERE session_id = ? ORDER BY created_at", arrayOf(sessionId),
    ).use { c ->
        buildList {
            while (c.moveToNext()) add(
                ChatMessage(
                    str(c, "id"), str(c, "session_id"), str(c, "role"),
                    decodeChat(str(c, "content")), str(c, "status"), long_(c, "created_at"),
                ),
            )
        }
    }

    fun appendMessage(
        sessionId: String,
        role: String,
        content: String,
        tokensIn: Int = 0,
        tokensOut: Int = 0,
        status: String = "done",
    ): ChatMessage {
        val id = uuid()
        val t = now()
        s().beginTransaction()
        try {
            s().insert("chat_messages", null, ContentValues().apply {
                put("id", id)
                put("session_id", sessionId)
                put("role", role)
                // Only companion sessions store encoded content. The session lookup runs inside
                // the transaction, before its counters are updated.
                put("content", if (session(sessionId)?.kind == "companion") encodeCompanionChat(content) else content)
                put("tokens_in", tokensIn)
                put("tokens_out", tokensOut)
                put("status", status)
                put("created_at", t)
            })
            // Message insert and counter update share one transaction, so messages_count and
            // tokens_total follow the stored rows.
            s().execSQL(
                "UPDATE chat_sessions SET updated_at=?, messages_count=messages_count+1, tokens_total=tokens_total+? WHERE id=?",
                arrayOf(t, tokensIn + tokensOut, sessionId),
            )
            s().setTransactionSuccessful()
        } finally {
            s().endTransaction()
        }
        // Only finished messages reach the observer; its failures are ignored.
        if (status == "done") {
            runCatching { messageObserver?.invoke(id, sessionId, role, content, t) }
        }
        // The returned message, like the observer, gets the plain content, not the stored form.
        return ChatMessage(id, sessionId, role, content, status, t)
    }

    /** Removes one message with its citations, revokes its session's AI tasks and updates the session counters. */
    fun deleteMessage(id: String) {
        val sessionId = s().rawQuery("SELECT session_id FROM chat_messages WHERE id=?", arrayOf(id))
            .use { c -> if (c.moveToFirst()) c.getString(0) else null }
        // AI work for the session is invalidated before the transaction starts. A message with no
        // row gets no invalidation.
        if (sessionId != null) invalidateAi?.invoke(null, sessionId)
        s().beginTransaction()
        try {
            // Counters are only adjusted when the row exists. MAX(0, ...) keeps them from going
            // negative, e.g. messages_count 0 stays 0.
            val meta = s().rawQuery(
                "SELECT session_id,tokens_in+tokens_out FROM chat_messages WHERE id=?",
                arrayOf(id),
            ).use { c -> if (c.moveToFirst()) c.getString(0) to c.getInt(1) else null }
            s().delete("study_citations", "message_id=?", arrayOf(id))
            // Revokes every AI task of the session, not only ones tied to this message, and
            // empties their payloads.
            if (sessionId != null) s().execSQL(
                "UPDATE ai_tasks SET revoked=1,encrypted_payload='' WHERE session_id=?",
                arrayOf(sessionId),
            )
            s().delete("chat_messages", "id=?", arrayOf(id))
            // chat_saved events sourced from this message are flagged memory_done.
            s().execSQL(
                "UPDATE learning_events SET memory_done=1 WHERE kind='chat_saved' AND source_id=?",
                arrayOf(id),
            )
            if (meta != null) s().execSQL(
                "UPDATE chat_sessions SET messages_count=MAX(0,messages_count-1),\n                tokens_total=MAX(0,tokens_total-?) WHERE id=?",
                arrayOf(meta.second, meta.first),
            )
            s().setTransactionSuccessful()
        } finally {
            s().endTransaction()
        }
    }

    /**
     * Rows already carrying the 'vaultchat:v1:' prefix are skipped, so repeated runs do not encode
     * twice. All updates commit together or not at all.
     */
    fun protectCompanionHistory() {
        s().beginTransaction()
        try {
            s().rawQuery(
                "SELECT m.id,m.content FROM chat_messages m JOIN chat_sessions c ON c.id=m.session_id\n" +
                    "                WHERE c.kind='companion' AND m.content NOT LIKE 'vaultchat:v1:%'",
                null,
            ).use { c ->
                while (c.moveToNext()) s().update(
                    "chat_messages",
                    ContentValues().apply { put("content", encodeCompanionChat(c.getString(1))) },
                    "id=?",
                    arrayOf(c.getString(0)),
                )
            }
            s().setTransactionSuccessful()
        } finally {
            s().endTransaction()
        }
    }

    /** Deletes every companion session with its messages, citations and AI tasks. */
    fun clearCompanionHistory() {
        // Every companion session is invalidated before its rows go. Sessions are deleted last
        // because each earlier subquery finds its rows through them.
        s().rawQuery("SELECT id FROM chat_sessions WHERE kind='companion'", null)
            .use { c -> while (c.moveToNext()) invalidateAi?.invoke(null, c.getString(0)) }
        s().execSQL("DELETE FROM ai_tasks WHERE session_id IN (SELECT id FROM chat_sessions WHERE kind='companion')")
        s().execSQL(
            "DELETE FROM study_citations WHERE message_id IN (SELECT id FROM chat_messages WHERE session_id IN (SELECT id FROM chat_sessions WHERE kind='companion'))",
        )
        s().delete("chat_messages", "session_id IN (SELECT id FROM chat_sessions WHERE kind='companion')", null)
        s().delete("chat_sessions", "kind='companion'", null)
    }

    fun setSafetyFlag(sessionId: String) {
        s().update("chat_sessions", ContentValues().apply { put("safety_flag", 1) }, "id = ?", arrayOf(sessionId))
    }

    fun companionMessageCount(): Int = s().rawQuery(
        "SELECT COUNT(*) FROM chat_messages m JOIN chat_sessions s ON s.id=m.session_id WHERE s.kind='companion'",
        null,
    ).use { c -> if (c.moveToFirst()) c.getInt(0) else 0 }

    // ===== AI providers =====
    fun providers(): List<ProviderConfig> = s().rawQuery(
        "SELECT * FROM providers ORDER BY is_primary DESC, created_at", null,
    ).use { c -> buildList { while (c.moveToNext()) add(readProvider(c)) } }

}
