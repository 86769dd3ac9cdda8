/*
 * Stores AI task snapshots in the ai_tasks SQLite table, with the task's text fields sealed into a
 * single encrypted JSON payload by the injected seal and unseal functions. save works inside one
 * transaction: it rejects tasks whose question, session or row is gone or revoked, skips stale
 * revisions, copies the task text into a linked chat message, and then replaces the task row. Any
 * chat notice is handed to repo.afterAiCommit only after the transaction ends. latest and
 * unfinished map rows back through read, and revoke blanks the payloads of one owner. install
 * creates the schema and adds columns idempotently.
 */
package com.quadabex.study.ai

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

import com.quadabex.study.data.Repo

import org.json.JSONObject

class AiTaskStore(
    private val repo: Repo,
    private val seal: (String) -> String,
    private val unseal: (String) -> String,
) : AiTaskPersistence {
    /**
     * Returns false when the task may not be stored, and true both when it is written and when an
     * equal or newer revision already exists. A false return never calls setTransactionSuccessful,
     * so endTransaction rolls back any chat-message update.
     */
    override fun save(task: AiTaskSnapshot): Boolean {
        val database = repo.db.db()
        // This is set inside the transaction but read after endTransaction, so the observer runs
        // outside the transaction.
        var chatNotice: Triple<String, String, Long>? = null
        database.beginTransaction()
        try {
            val questionId = task.questionId
            val sessionId = task.sessionId
            // A soft-deleted question, one with deletedAt set, rejects the task just as a missing
            // question does.
            if (questionId != null && repo.question(questionId)?.deletedAt != null) return false
            if (questionId != null && repo.question(questionId) == null) return false
            if (sessionId != null && repo.session(sessionId) == null) return false
            database.rawQuery(
                "SELECT revision,revoked FROM ai_tasks WHERE id=?",
                arrayOf(task.id)
            ).use {
                if (it.moveToFirst()) {
                    // A revoked row refuses every later save with the same id, even though
                    // CONFLICT_REPLACE would otherwise overwrite it.
                    if (it.getInt(1) != 0) return false
                    val current = it.getLong(0)
                    // This keeps revisions monotonic. If the stored revision is 5, an incoming 4
                    // or 5 returns true without writing, and only 6 or higher continues.
                    if (current >= task.revision) {
                        database.setTransactionSuccessful()
                        return true
                    }
                }
            }
            val messageId = task.artifacts["messageId"]
            // The message must belong to the task's session; if it does not, the whole save
            // returns false.
            if (messageId != null && sessionId != null) {
                val row =
                    database.rawQuery(
                        "SELECT status,created_at FROM chat_messages WHERE id=? AND session_id=?",
                        arrayOf(messageId, sessionId)
                    ).use { if (it.moveToFirst()) it.getString(0) to it.getLong(1) else null }
                        ?: return false
                val status =
                    when (task.state) {
                        AiTaskState.DONE -> "done"
                        AiTaskState.STOPPED -> "stopped"
                        AiTaskState.INTERRUPTED -> "interrupted"
                        AiTaskState.FAILED -> "failed"
                        else -> "streaming"
                    }
                // Once a message is done it is frozen, and later snapshots no longer change its
                // content or status.
                if (row.first != "done") {
                    val companion = repo.session(sessionId)?.kind == "companion"
                    database.update(
                        "chat_messages",
                        ContentValues().apply {
                            // Companion sessions store the message text through
                            // repo.encodeCompanionChat instead of as plain text.
                            put("content", if (companion) repo.encodeCompanionChat(task.text) else task.text)
                            put("status", status)
                        },
                        "id=?",
                        arrayOf(messageId)
                    )
                    // Only a save that moves the message to done records a notice, and the notice
                    // keeps the message's original created_at.
                    if (status == "done") {
                        chatNotice = Triple(messageId, task.text, row.second)
                    }
                }
            }
            // insertTask marks the transaction successful, so the message update and the task row
            // commit together.
            insertTask(database, task)
        } finally {
            database.endTransaction()
        }
        chatNotice?.let { notice ->
            repo.afterAiCommit {
                // runCatching stops an observer failure from escaping save after the data has
                // already been committed.
                runCatching {
                    repo.messageObserver?.invoke(
                        notice.first,
                        checkNotNull(task.sessionId),
                        "assistant",
                        notice.second,
                        notice.third
                    )
                }
            }
        }
        return true
    }

    private fun insertTask(
        database: SQLiteDatabase,
        task: AiTaskSnapshot
    ) {
        // Only these fields are sealed. The id, state, links, revision and timestamps stay as
        // plain columns so they can be queried. A null value removes its key from the JSONObject.
        val payload =
            JSONObject().put("text", task.text).put("result", task.result).put("error", task.error)
                .put("detail", task.detail).put("attempts", task.attempts)
                .put("artifacts", JSONObject(task.artifacts))
        // CONFLICT_REPLACE overwrites the existing row that has the same id.
        val inserted =
            database.insertWithOnConflict(
                "ai_tasks",
                null,
                ContentValues().apply {
                    put("id", task.id)
                    put("owner_key", task.owner)
                    put("kind", task.kind)
                    put("state", task.state.name)
                    put("question_id", task.questionId)
                    put("session_id", task.sessionId)
                    put("encrypted_payload", seal(payload.toString()))
                    put("revision", task.revision)
                    put("created_at", task.createdAt)
                    put("updated_at", task.updatedAt)
                },
                SQLiteDatabase.CONFLICT_REPLACE
            )
        // Throwing here skips setTransactionSuccessful, so the surrounding endTransaction rolls
        // back the whole save.
        if (inserted == -1L) error("Cannot save AI task")
        database.setTransactionSuccessful()
    }

    /**
     * Returns the newest row by created_at, and rowid breaks ties between tasks created in the
     * same instant.
     */
    override fun latest(owner: String): AiTaskSnapshot? =
        repo.db.db().rawQuery(
            "SELECT * FROM ai_tasks WHERE owner_key=? AND revoked=0 ORDER BY created_at DESC,rowid DESC LIMIT 1",
            arrayOf(owner)
        ).use { if (it.moveToFirst()) read(it) else null }

    /**
     * Selects tasks in any non-terminal state across all owners, for example work left running
     * when the app stopped.
     */
    override fun unfinished(): List<AiTaskSnapshot> =
        repo.db.db().rawQuery(
            "SELECT * FROM ai_tasks WHERE revoked=0 AND state NOT IN ('DONE','STOPPED','INTERRUPTED','FAILED')",
            null
        ).use { cursor -> buildList { while (cursor.moveToNext()) add(read(cursor)) } }

    override fun revoke(owner: String) {
        repo.db.db()
            .execSQL("UPDATE ai_tasks SET revoked=1,encrypted_payload='' WHERE owner_key=?", arrayOf(owner))
    }

    // 按列名取字段，缺列时抛出带列名的异常；空值按空串处理
    private fun Cursor.str(column: String): String = getString(getColumnIndexOrThrow(column)) ?: ""

    private fun Cursor.long(column: String): Long = getLong(getColumnIndexOrThrow(column))

    private fun read(cursor: Cursor): AiTaskSnapshot {
        // Any failure from unseal or from JSON parsing yields null instead of throwing.
        val payload = runCatching { JSONObject(unseal(cursor.str("encrypted_payload"))) }.getOrNull()
        val state = runCatching { AiTaskState.valueOf(cursor.str("state")) }.getOrNull()
        if (payload == null || state == null) {
            // 损坏的解密载荷或未知状态：把这一行变成一条可见的失败任务，其余行照常读取。
            return AiTaskSnapshot(
                id = cursor.str("id"),
                owner = cursor.str("owner_key"),
                kind = cursor.str("kind"),
                state = AiTaskState.FAILED,
                error = "LOCAL_READ",
                detail = "本地任务记录无法读取，请重新发起；其他任务不受影响",
                questionId = cursor.str("question_id").takeIf { it.isNotBlank() },
                sessionId = cursor.str("session_id").takeIf { it.isNotBlank() },
                revision = cursor.long("revision"),
                createdAt = cursor.long("created_at"),
                updatedAt = cursor.long("updated_at"),
            )
        }
        val artifacts = payload.optJSONObject("artifacts")
        // A missing artifacts object gives an empty map. An error that is blank or the literal
        // "null" becomes no error.
        return AiTaskSnapshot(
            id = cursor.str("id"),
            owner = cursor.str("owner_key"),
            kind = cursor.str("kind"),
            state = state,
            text = payload.optString("text"),
            result = payload.optString("result"),
            error = payload.optString("error").takeUnless { it.isBlank() || it == "null" },
            detail = payload.optString("detail"),
            artifacts =
                artifacts?.let { json -> json.keys().asSequence().associateWith { json.getString(it) } }
                    ?: emptyMap(),
            questionId = cursor.str("question_id").takeIf { it.isNotBlank() },
            sessionId = cursor.str("session_id").takeIf { it.isNotBlank() },
            attempts = payload.optInt("attempts"),
            revision = cursor.long("revision"),
            createdAt = cursor.long("created_at"),
            updatedAt = cursor.long("updated_at"),
        )
    }

    companion object {
        /**
         * Repeated calls leave an existing schema unchanged, because of IF NOT EXISTS and the
         * column check in addColumn.
         */
        fun install(db: SQLiteDatabase) {
            db.execSQL(
                """CREATE TABLE IF NOT EXISTS ai_tasks(
                id TEXT PRIMARY KEY,owner_key TEXT NOT NULL,kind TEXT NOT NULL,state TEXT NOT NULL,
                question_id TEXT,session_id TEXT,encrypted_payload TEXT NOT NULL,revision INTEGER NOT NULL DEFAULT 0,
                revoked INTEGER NOT NULL DEFAULT 0,created_at INTEGER NOT NULL,updated_at INTEGER NOT NULL)"""
            )
            db.execSQL(
                "CREATE INDEX IF NOT EXISTS idx_ai_tasks_owner ON ai_tasks(owner_key,created_at)"
            )
            // The composite key allows exactly one question_id per draft within a batch.
            db.execSQL(
                """CREATE TABLE IF NOT EXISTS ocr_draft_saves(
                batch_id TEXT NOT NULL,draft_id TEXT NOT NULL,question_id TEXT NOT NULL,
                PRIMARY KEY(batch_id,draft_id))"""
            )
            fun addColumn(
                table: String,
                column: String,
                type: String
            ) {
                val existing =
                    db.rawQuery("PRAGMA table_info($table)", null).use { cursor ->
                        buildSet {
                            while (cursor.moveToNext()) {
                                add(cursor.getString(1))
                            }
                        }
                    }
                // SQLite's ADD COLUMN has no IF NOT EXISTS form, so the column is added only when
                // the name is absent.
                if (column !in existing) db.execSQL("ALTER TABLE $table ADD COLUMN $column $type")
            }
            addColumn("review_attempts", "ai_result_id", "TEXT")
            addColumn("usage_records", "usage_known", "INTEGER NOT NULL DEFAULT 0")
        }
    }
}
