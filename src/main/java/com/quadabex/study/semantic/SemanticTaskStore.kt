/*
 * Keeps a SQLite-backed queue of per-question embedding tasks and moves each through pending,
 * processing, waiting_retry, failed and ready states. A worker claims a task with next, then
 * prepare and saveChunk store chunk embeddings in semantic_chunk_work. publish rebuilds those
 * chunks into a PreparedQuestion and hands it to repo.clusters, while fail and release send the
 * task back to the queue. Task writes are keyed by question_id and seq, so once a newer seq
 * replaces a row, the older task's checks fail and its updates match no rows. recover is meant to
 * run before claiming, to reset rows stranded in processing.
 */
package com.quadabex.study.semantic

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import com.quadabex.study.data.AppDatabase
import com.quadabex.study.data.Repo

class SemanticTaskStore(private val helper: AppDatabase) {
    private val db get() = helper.db()
    /**
     * Tasks left in processing, for example after the process stopped mid-task, would never be
     * claimed again without this reset.
     */
    fun recover() { db.execSQL("UPDATE semantic_tasks SET state='pending' WHERE state='processing'") }
    /**
     * In one transaction, picks the due task with the oldest last_work (ties broken by seq), marks
     * it processing and stamps last_work with now so other tasks come first next time. Returns
     * null when nothing is due.
     */
    fun next(now: Long) = db.inTransaction {
        db.rawQuery("SELECT question_id,seq,attempts FROM semantic_tasks\n            WHERE state IN('pending','waiting_retry') AND next_at<=?\n            ORDER BY last_work,seq LIMIT 1", arrayOf(now.toString()))
            .use { if (it.moveToFirst()) SemanticTask(it.getString(0), it.getLong(1), it.getInt(2)) else null }?.also {
                val v = ContentValues(); v.put("state", "processing"); v.put("last_work", now); update(it, v)
            }
    }
    /**
     * True only while the row still carries this task's seq; a changed seq means the task is stale
     * and its results must not be written.
     */
    fun current(task: SemanticTask) = db.rawQuery("SELECT 1 FROM semantic_tasks WHERE question_id=? AND seq=?",
        arrayOf(task.questionId, task.seq.toString())).use { it.moveToFirst() }
    /**
     * Returns the task to pending without counting an attempt. The processing guard keeps it from
     * reviving a row that has already moved to another state, and the result is the number of rows
     * changed.
     */
    fun release(task: SemanticTask, nextAt: Long = 0) = ContentValues().run {
        put("state", "pending"); put("next_at", nextAt)
        db.update("semantic_tasks", this, "question_id=? AND seq=? AND state='processing'", arrayOf(task.questionId, task.seq.toString()))
    }
    // Three attempts at most; the first retry comes sooner than the later ones.
    fun fail(task: SemanticTask, now: Long, failure: Exception) = ContentValues().run {
        // Counts from the copy taken at claim time: attempts 0 becomes 1, so the task waits 5 s; 1
        // becomes 2 and waits 30 s; 2 becomes 3 and it is marked failed, which next no longer
        // selects.
        val attempts = task.attempts + 1
        put("attempts", attempts); put("state", if (attempts >= 3) "failed" else "waiting_retry")
        put("next_at", now + if (attempts == 1) 5_000 else 30_000); put("error", failure.javaClass.simpleName)
        update(task, this)
    }
    /**
     * Makes every failed or waiting task due at once, with a fresh attempt count and no stored
     * error.
     */
    fun retryFailed() = db.inTransaction {
        ContentValues().run {
            put("state", "pending"); put("attempts", 0); put("next_at", 0); putNull("error")
            db.update("semantic_tasks", this, "state IN('failed','waiting_retry')", null)
        }
    }
    fun summary(): String {
        val counts = db.rawQuery("SELECT state,COUNT(*) FROM semantic_tasks GROUP BY state", null).use {
            buildMap { while (it.moveToNext()) put(it.getString(0), it.getInt(1)) }
        }
        val ready = counts["ready"] ?: 0
        // Rows being processed are reported together with pending ones.
        val pending = (counts["pending"] ?: 0) + (counts["processing"] ?: 0)
        val retry = counts["waiting_retry"] ?: 0
        val failed = counts["failed"] ?: 0
        return "已就绪 $ready · 待处理 $pending · 待重试 $retry · 失败 $failed"
    }
    /**
     * Returns how many chunks are already stored, so the caller can resume after them, or -1 for a
     * stale task. The require needs windows that start at token 0 and end past it.
     */
    fun prepare(task: SemanticTask, text: String, plan: QuestionEmbeddingPlan) = db.inTransaction {
        if (!current(task)) return@inTransaction -1
        require(plan.windows.isNotEmpty() && plan.windows.first().start == 0 && plan.windows.last().end > 0)
        // check(false) throws when the task row is missing, so old is always a real triple.
        val hash = ClusterStore.hash(text); val old = db.rawQuery("SELECT content_hash,model_id,total_chunks FROM semantic_tasks WHERE question_id=?",
            arrayOf(task.questionId)).use { if (it.moveToFirst()) Triple(it.getString(0), it.getString(1), it.getInt(2)) else check(false) }
        // Stored chunks belong to another text or model: start over.
        if (old != Triple(hash, plan.modelId, plan.windows.size)) {
            db.delete("semantic_chunk_work", "question_id=?", arrayOf(task.questionId))
            ContentValues().run { put("content_hash", hash); put("model_id", plan.modelId); put("total_chunks", plan.windows.size); update(task, this) }
        }
        // After a reset, the delete above makes this count 0.
        db.rawQuery("SELECT COUNT(*) FROM semantic_chunk_work WHERE question_id=?", arrayOf(task.questionId)).use { it.moveToFirst(); it.getInt(0) }
    }
    /**
     * Stores one chunk's normalized embedding tagged with its text hash and model; returns false
     * without writing for a stale task.
     */
    fun saveChunk(task: SemanticTask, text: String, ordinal: Int, window: WordPieceTokenizer.Window, embedding: Embedding) = db.inTransaction {
        if (!current(task)) return@inTransaction false
        val values = VectorMath.normalized(embedding.values)
        ContentValues().run { put("question_id", task.questionId); put("ordinal", ordinal); put("content_hash", ClusterStore.hash(text))
            put("model_id", embedding.modelId); put("dimension", embedding.dimension); put("start_token", window.start)
            put("end_token", window.end); put("embedding", VectorMath.encode(values)); db.insertOrThrow("semantic_chunk_work", null, this); true }
    }
    /**
     * Yields null if the question is deleted, its stem no longer matches the hash, any chunk has
     * another hash or model, or the chunk count differs from total_chunks or is zero. For example,
     * total_chunks 3 with 2 rows stored gives null.
     */
    private fun prepared(id: String) = db.rawQuery("SELECT q.stem,q.subject_id,t.seq,t.content_hash,t.model_id,t.total_chunks\n            FROM semantic_tasks t JOIN questions q ON q.id=t.question_id\n            WHERE t.question_id=? AND q.deleted_at IS NULL", arrayOf(id)).use {
        if (!it.moveToFirst()) return@use null
        val stem = it.getString(0)
        if (it.getString(3) != ClusterStore.hash(stem)) return@use null
        val chunks = db.rawQuery("SELECT content_hash,model_id,dimension,start_token,end_token,embedding\n                FROM semantic_chunk_work WHERE question_id=? ORDER BY ordinal", arrayOf(id)).use { work ->
            buildList<QuestionChunk> { while (work.moveToNext()) {
                if (work.getString(0) != it.getString(3) || work.getString(1) != it.getString(4)) return@use null
                add(QuestionChunk(work.getInt(3), work.getInt(4), Embedding(work.getString(1), VectorMath.decode(work.getBlob(5), work.getInt(2)))))
            } }
        } ?: return@use null
        if (it.getInt(5) == 0 || chunks.size != it.getInt(5)) return@use null
        PreparedQuestion(id, stem, it.getString(1), it.getLong(2), chunks).also { it.embedding }
    }
    /**
     * Publishes the question alone, or its whole cluster when that cluster uses another model; any
     * missing or unfinished member makes it return false.
     */
    fun publish(task: SemanticTask, repo: Repo) = db.inTransaction {
        if (!current(task)) return@inTransaction false
        val current = prepared(task.questionId) ?: return@inTransaction false
        val group = repo.clusters.ofQuestion(task.questionId)
        // A cluster built with another model is republished only once all its members use the new model.
        val documents = if (group == null || group.modelId == current.embedding.modelId) listOf(current)
        else repo.clusters.memberIds(group.id).map { prepared(it) ?: return@inTransaction false }
            .also { if (it.any { member -> member.embedding.modelId != current.embedding.modelId }) return@inTransaction false }
        if (!repo.clusters.publishDocuments(documents)) return@inTransaction false
        // Each published document's task becomes ready, its learning events up to that seq are
        // marked done, and its chunk rows are dropped.
        documents.forEach {
            db.execSQL("UPDATE semantic_tasks SET state='ready',next_at=0,error=NULL WHERE question_id=? AND seq=?", arrayOf(it.id, it.seq))
            db.execSQL("UPDATE learning_events SET semantic_done=1 WHERE source_id=? AND seq<=?", arrayOf(it.id, it.seq))
            db.delete("semantic_chunk_work", "question_id=?", arrayOf(it.id))
        }
        true
    }
    /**
     * Clears semantic state only for a question that is missing or deleted; a live question leaves
     * the task untouched.
     */
    fun finishRemoved(task: SemanticTask, repo: Repo) = db.inTransaction {
        if (!current(task)) return@inTransaction
        val question = repo.question(task.questionId)
        if (question != null && question.deletedAt == null) return@inTransaction
        repo.clusters.detach(task.questionId); db.delete("semantic_chunk_work", "question_id=?", arrayOf(task.questionId))
        ContentValues().run { put("state", "ready"); putNull("error"); update(task, this) }
        db.execSQL("UPDATE learning_events SET semantic_done=1 WHERE source_id=? AND seq<=?", arrayOf(task.questionId, task.seq))
    }
    /**
     * Adds a question_saved event for each live question whose vector uses another model and whose
     * task is ready or absent.
     */
    fun requeueOtherModels(modelId: String) {
        db.execSQL("INSERT INTO learning_events(kind,source_id,created_at)\n        SELECT 'question_saved',v.question_id,q.updated_at FROM question_vectors v\n        JOIN questions q ON q.id=v.question_id LEFT JOIN semantic_tasks t ON t.question_id=v.question_id\n        WHERE v.model_id!=? AND q.deleted_at IS NULL AND (t.state='ready' OR t.question_id IS NULL)", arrayOf(modelId))
    }
    private fun update(task: SemanticTask, values: ContentValues) =
        db.update("semantic_tasks", values, "question_id=? AND seq=?", arrayOf(task.questionId, task.seq.toString()))
    /**
     * Commits only when action returns normally, including labeled early returns; a thrown
     * exception ends the transaction without marking it successful.
     */
    private inline fun <T> SQLiteDatabase.inTransaction(action: () -> T) = beginTransaction().let {
        try { action().also { setTransactionSuccessful() } } finally { endTransaction() }
    }
}
