package com.quadabex.study.data

import android.content.ContentValues
import android.database.Cursor
import com.quadabex.study.diagram.DiagramSpec
import com.quadabex.study.review.KnowledgeReviewStore
import com.quadabex.study.review.ReviewSchedule
import com.quadabex.study.review.StudyCitation
import com.quadabex.study.semantic.ClusterStore
import com.quadabex.study.util.Dates
import com.quadabex.study.util.now
import com.quadabex.study.util.uuid

class Repo(
    private val clusters: ClusterStore,
    private val reviewFocus: KnowledgeReviewStore
) {
    private var invalidateAi: ((questionId: String, scope: String?) -> Unit)? = null
    /**
     * Rows whose question is missing or soft-deleted are dropped. The highest score comes first.
     */
    fun studyCitations(messageId: String): List<StudyCitation> = s().rawQuery("SELECT question_id,path,score FROM study_citations WHERE message_id=? ORDER BY score DESC", arrayOf(messageId)).use { c -> buildList { while (c.moveToNext()) question(c.getString(0))?.takeIf { it.deletedAt == null }?.let { add(StudyCitation(it, c.getString(1), c.getDouble(2))) } } }

    /**
     * The AI hook runs before the transaction and is not undone if the transaction rolls back.
     */
    fun softDelete(id: String) { invalidateAi?.invoke(id, null); s().beginTransaction(); try {
        s().execSQL("UPDATE ai_tasks SET revoked=1 WHERE question_id=?", arrayOf(id))
        s().update("questions", ContentValues().apply { put("deleted_at", now()); put("updated_at", now()) }, "id=?", arrayOf(id))
        clusters.detach(id); s().setTransactionSuccessful()
    } finally { s().endTransaction() } }

    /** 恢复误删：取消软删。 */
    fun restore(id: String) = s().let { db ->
        db.update("questions", ContentValues().apply { putNull("deleted_at"); put("updated_at", now()) }, "id=?", arrayOf(id))
        // The expression body returns Unit instead of update's affected-row count.
        Unit
    }

    /**
     * All dependent rows go in one transaction, so either every table is cleared or none is.
     */
    fun hardDelete(id: String) { invalidateAi?.invoke(id, null); s().beginTransaction(); try {
        s().execSQL("DELETE FROM ai_tasks WHERE question_id=?", arrayOf(id))
        clusters.detach(id)
        s().delete("questions", "id=?", arrayOf(id))
        s().delete("mistake_records", "question_id=?", arrayOf(id))
        s().delete("image_assets", "question_id=?", arrayOf(id))
        s().delete("answers", "question_id=?", arrayOf(id))
        s().delete("review_cards", "question_id=?", arrayOf(id))
        s().delete("question_knowledge", "question_id=?", arrayOf(id))
        s().delete("question_paths","question_id=?",arrayOf(id))
        s().delete("question_diagrams","question_id=?",arrayOf(id))
        s().delete("question_tags", "question_id=?", arrayOf(id))
        s().delete("question_error_class", "question_id=?", arrayOf(id))
        s().setTransactionSuccessful()
    } finally { s().endTransaction() } }

    // ── image_assets ────────────────────────────────────────────────────────
    fun imagePaths(questionId: String, variant: String): List<String> = s().rawQuery("SELECT path FROM image_assets WHERE question_id=? AND variant=? ORDER BY figure_index", arrayOf(questionId, variant)).use { c -> buildList { while (c.moveToNext()) add(c.getString(0)) } }

    // ── question_diagrams（结构化题图）─────────────────────────────
    /** 题图原始 JSON；没有则空串。 */
    fun diagrams(questionId: String): String = s().rawQuery("SELECT data FROM question_diagrams WHERE question_id=?", arrayOf(questionId)).use { c -> if (c.moveToFirst()) c.getString(0) else "" }

    /** 写入题图：解析成功才替换，空白按空数组存；
     *  figure_count 由题图数与 figure 图片数一起定；要求题目未删除。 */
    fun saveDiagrams(questionId: String, raw: String) {
        // Blank input is stored as an empty array. JSONArray rejects malformed text here, before
        // any transaction opens, so a bad payload writes nothing.
        val json = raw.ifBlank { "[]" }
        val n = org.json.JSONArray(json).toString()   // 统一成规范 JSON；非法直接抛
        // The count comes from what DiagramSpec.parse accepts, so it can be lower than the raw
        // array length.
        val valid = DiagramSpec.parse(n).size          // 按解析结果计题图数
        s().beginTransaction(); try {
            val alive = s().rawQuery("SELECT 1 FROM questions WHERE id=? AND deleted_at IS NULL", arrayOf(questionId)).use { it.moveToFirst() }
            // Throwing here skips setTransactionSuccessful, so the finally block rolls back and
            // the existing diagrams stay as they were.
            require(alive) { "题目已删除或不存在，无法保存题图" }
            s().execSQL("INSERT OR REPLACE INTO question_diagrams(question_id,data) VALUES(?,?)", arrayOf(questionId, n))
            // figure_count is the diagram count plus the 'figure' image rows. For example, 2
            // parsed diagrams and 3 figure images give 5.
            s().execSQL("UPDATE questions SET figure_count=?+" +
                "(SELECT COUNT(*) FROM image_assets WHERE question_id=? AND variant='figure'),updated_at=? WHERE id=?",
                arrayOf(valid, questionId, now(), questionId))
            s().setTransactionSuccessful()
        } finally { s().endTransaction() }
    }

    /**
     * 学情分析的数据入口：从 SQLite 按时间/学科检索未删除的题目；
     * [limit] 限制条数，最新的在前。
     */
    fun questionsForAnalysis(since: Long? = null, subjectId: String? = null, limit: Int = 300): List<Question> {
        val conds = mutableListOf("q.deleted_at IS NULL")
        val args = mutableListOf<String>()
        since?.let { conds += "q.created_at >= ?"; args += it.toString() }
        subjectId?.let { conds += "q.subject_id = ?"; args += it }
        // limit is an Int, so interpolating it cannot inject text. Results are newest first.
        val sql = "SELECT q.* FROM questions q WHERE ${conds.joinToString(" AND ")} ORDER BY q.created_at DESC LIMIT $limit"
        return s().rawQuery(sql, args.toTypedArray()).use { c -> buildList { while (c.moveToNext()) add(readQuestion(c)) } }
    }

    // ── answers ─────────────────────────────────────────────────────────────
    fun answers(questionId: String): List<AnswerRow> = s().rawQuery("SELECT * FROM answers WHERE question_id=? ORDER BY created_at DESC", arrayOf(questionId)).use { c -> buildList { while (c.moveToNext()) add(readAnswer(c)) } }
    /**
     * The preferred answer wins; otherwise the newest answer is returned, or null when the
     * question has none.
     */
    fun preferredAnswer(questionId: String): AnswerRow? = answers(questionId).firstOrNull { it.isPreferred } ?: answers(questionId).firstOrNull()
    private fun readAnswer(c: Cursor) = AnswerRow(c.str("id"), c.str("question_id"), c.str("source"), c.str("final_answer"), c.str("steps_json"), c.str("key_points_json"), c.str("pitfalls_json"), c.str("confidence"), c.int("version"), c.bool("is_preferred"), c.strOrNull("provider_id"), c.strOrNull("model_id"), c.int("tokens_in"), c.int("tokens_out"), c.str("status"), c.long("created_at"))

    fun saveAnswer(questionId: String, source: String, finalAnswer: String, stepsJson: String, keyPointsJson: String, pitfallsJson: String, confidence: String, providerId: String? = null, modelId: String? = null, tokensIn: Int = 0, tokensOut: Int = 0, status: String = "done"): AnswerRow {
        // The next version is one above the current maximum: versions 1 and 2 give 3, and no
        // answers give 1.
        val version = (answers(questionId).maxOfOrNull { it.version } ?: 0) + 1
        val id = uuid()
        s().beginTransaction()
        try {
            // Only a "done" answer takes over preference. Clearing the others first leaves one
            // preferred answer per question.
            if (status == "done") s().update("answers", ContentValues().apply { put("is_preferred", 0) }, "question_id=?", arrayOf(questionId))
            s().insert("answers", null, ContentValues().apply { put("id", id); put("question_id", questionId); put("source", source); put("final_answer", finalAnswer); put("steps_json", stepsJson); put("key_points_json", keyPointsJson); put("pitfalls_json", pitfallsJson); put("confidence", confidence); put("version", version); put("is_preferred", if (status == "done") 1 else 0); providerId?.let { put("provider_id", it) }; modelId?.let { put("model_id", it) }; put("tokens_in", tokensIn); put("tokens_out", tokensOut); put("status", status); put("created_at", now()) })
            // Any status other than "failed" or "partial", including "done", marks the question
            // ready.
            s().update("questions", ContentValues().apply { put("answer_state", when (status) { "failed" -> "failed"; "partial" -> "partial"; else -> "ready" }) }, "id=?", arrayOf(questionId))
            s().setTransactionSuccessful()
        } finally { s().endTransaction() }
        // This returns the first row of the newest-first list.
        return answers(questionId).first()
    }
    fun setPreferredAnswer(questionId: String, answerId: String) { s().update("answers", ContentValues().apply { put("is_preferred", 0) }, "question_id=?", arrayOf(questionId)); s().update("answers", ContentValues().apply { put("is_preferred", 1) }, "id=?", arrayOf(answerId)) }

    // ── review ──────────────────────────────────────────────────────────────
    fun card(questionId: String): ReviewCard? = s().rawQuery("SELECT * FROM review_cards WHERE question_id=?", arrayOf(questionId)).use { c -> if (c.moveToFirst()) readCard(c) else null }
    private fun readCard(c: Cursor) = ReviewCard(c.str("question_id"), c.int("mastery"), c.int("interval_idx"), c.long("due_at"), c.longOrNull("last_reviewed_at"), c.int("review_count"), c.int("right_count"), c.int("wrong_count"), c.int("streak"), c.bool("pinned_today"), c.bool("suspended"))
    fun dueCards(limit: Int = 50, includeFuture: Boolean = false): List<Question> {
        val ts = now()
        val where = if (includeFuture) "q.deleted_at IS NULL AND r.suspended=0" else "q.deleted_at IS NULL AND r.suspended=0 AND r.due_at<=$ts"
        // Cards already due come first, even when includeFuture brings in later ones. Within each
        // group they are ordered by earliest due, then lowest mastery.
        return s().rawQuery("SELECT q.* FROM questions q JOIN review_cards r ON r.question_id=q.id WHERE $where ORDER BY (r.due_at<=$ts) DESC, r.due_at ASC, r.mastery ASC LIMIT $limit", null).use { c -> buildList { while (c.moveToNext()) add(readQuestion(c)) } }
    }
    fun dueCount(): Int = dueUnitCount(now())

    private fun dueUnitCount(before: Long): Int = reviewFocus.dueCount(before)

    /**
     * This passes the last instant before today starts, so cards that came due earlier today are
     * not counted.
     */
    fun overdueCount(): Int = dueUnitCount(Dates.startOfDay() - 1)

    fun intervalDays(intensity: String, idx: Int): Int = ReviewSchedule.days(intensity, idx)
    fun grade(questionId: String, correct: Boolean, peeked: Boolean = false, sessionId: String? = null): ReviewCard? {
        val before = card(questionId) ?: return null
        val ts = now()
        s().beginTransaction()
        try {
            reviewFocus.grade(questionId, correct, sessionId)
            // Mastery is read back inside the same transaction, after reviewFocus.grade, so the
            // daily stat gets the post-grade value. If the card row is gone, it falls back to the
            // earlier mastery.
            val after = card(questionId)?.mastery ?: before.mastery
            s().update("review_cards", ContentValues().apply {
                put("last_reviewed_at", ts)
                // All counters are built from the snapshot taken before grading, not from the row
                // reviewFocus.grade may have changed.
                put("review_count", before.reviewCount + 1)
                if (correct) put("right_count",before.rightCount+1) else put("wrong_count",before.wrongCount+1)
                // Any wrong answer resets the streak to zero.
                put("streak", if (correct) before.streak + 1 else 0)
            }, "question_id=?", arrayOf(questionId))
            if (!correct) s().insert("mistake_records", null, ContentValues().apply { put("id", uuid()); put("question_id", questionId); put("wrong_at", ts); put("cause_tags_json", "[]"); put("source_type", "review"); put("count_adj", 1) })
            // 当日统计：记一次复习及其结果与复习后的掌握度
            bumpDaily { d -> d.doneCount += 1; if (correct) d.rightCount += 1; d.mastery = after }
            s().setTransactionSuccessful()
        } finally { s().endTransaction() }
        // This runs only after commit, so it sees the graded state.
        checkAchievements()
        return card(questionId)
    }

}
