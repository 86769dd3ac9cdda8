package com.quadabex.study.data

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import com.quadabex.study.review.KnowledgeReviewStore
import com.quadabex.study.review.StudyCitation
import com.quadabex.study.semantic.ClusterStore
import com.quadabex.study.util.Json
import com.quadabex.study.util.LogRing
import com.quadabex.study.util.now
import com.quadabex.study.util.uuid

class Repo(
    private val clusters: ClusterStore,
    private val reviewFocus: KnowledgeReviewStore
) {
    @Volatile
    private var perfQueryCount = 0

    /** Paged question list; retries with LIKE search when FTS fails or finds nothing on the first page. */
    fun listQuestions(
        filter: QFilter = QFilter(),
        sort: SortMode = SortMode.TIME_DESC,
        limit: Int,
        offset: Int = 0,
        includeDeleted: Boolean = false
    ): List<Question> {
        val t0 = System.currentTimeMillis()
        // This is a running total across all calls, not per call, so the logged sql= value keeps
        // growing.
        perfQueryCount++
        if (filter.keyword.isNotBlank()) ensureSearchIndex()
        val useFts = filter.keyword.isNotBlank() && ftsAvailable()
        val res = runCatching { queryQuestionList(filter, sort, limit, offset, includeDeleted, useFts) }
            .getOrElse {
                // Only FTS failures are retried with LIKE. A failing LIKE query propagates to the
                // caller.
                if (!useFts) throw it
                LogRing.w("Perf", "fts list failed, fallback LIKE: ${it.javaClass.simpleName}")
                queryQuestionList(filter, sort, limit, offset, includeDeleted, false)
            }
        // An FTS search that finds nothing on the first page is run again with LIKE. Pages after
        // the first keep whatever mode useFts chose.
        val out = if (res.isEmpty() && offset == 0 && useFts) queryQuestionList(filter, sort, limit, offset, includeDeleted, false) else res
        val dt = System.currentTimeMillis() - t0
        // Logs every keyword search, and any other list that took 8 ms or more.
        if (filter.keyword.isNotBlank() || dt >= 8) {
            LogRing.i("Perf", "listQuestions rows=${out.size} sql=$perfQueryCount ${dt}ms fts=$useFts kwLen=${filter.keyword.length}")
        }
        return out
    }

    fun countQuestions(filter: QFilter = QFilter(), includeDeleted: Boolean = false): Int {
        if (filter.keyword.isNotBlank()) ensureSearchIndex()
        val useFts = filter.keyword.isNotBlank() && ftsAvailable()
        return runCatching { countWhere(filter, includeDeleted, useFts) }
            .getOrElse {
                if (!useFts) throw it
                countWhere(filter, includeDeleted, false)
            }
            .let { if (it == 0 && useFts) countWhere(filter, includeDeleted, false) else it }
    }

    private fun countWhere(f: QFilter, includeDeleted: Boolean, useFts: Boolean): Int {
        val (w, a) = buildWhere(f, includeDeleted, useFts)
        s().rawQuery("SELECT COUNT(*) FROM questions q$w", a).use { return if (it.moveToFirst()) it.getInt(0) else 0 }
    }

    private fun buildWhere(f: QFilter, includeDeleted: Boolean, useFts: Boolean = false): Pair<String, Array<String>> {
        val w = mutableListOf<String>(); val a = mutableListOf<String>()
        if (!includeDeleted) w += "q.deleted_at IS NULL"
        if (f.keyword.isNotBlank()) {
            val k = f.keyword.trim(); val like = "%$k%"
            val parts = mutableListOf<String>(); val args = mutableListOf<String>()
            // If ftsKeywordQuery returns null in FTS mode, the stem is not searched at all. Only
            // note, knowledge point and tag names are matched.
            if (useFts) ftsKeywordQuery(k)?.let { parts += "q.rowid IN (SELECT docid FROM questions_fts WHERE questions_fts MATCH ?)"; args += it }
            else { parts += "q.stem_plain LIKE ?"; args += like }
            parts += "q.note LIKE ?"; args += like
            parts += "q.id IN (SELECT question_id FROM question_knowledge qk JOIN knowledge_points k ON k.id=qk.kp_id WHERE k.name LIKE ?)"; args += like
            parts += "q.id IN (SELECT question_id FROM question_tags qt JOIN tags t ON t.id=qt.tag_id WHERE t.name LIKE ?)"; args += like
            // The keyword alternatives are ORed inside parentheses so they combine with the other
            // filters by AND.
            w += "(${parts.joinToString(" OR ")})"; a += args
        }
        f.subjectId?.let { w += "q.subject_id = ?"; a += it }
        f.sourceType?.let { w += "q.source_type = ?"; a += it }
        f.hasFigure?.let { w += if (it) "q.figure_count > 0" else "q.figure_count = 0" }
        f.needsReview?.let { w += "q.needs_review = ${if (it) 1 else 0}" }
        f.hasAnswer?.let { w += if (it) "EXISTS(SELECT 1 FROM answers a WHERE a.question_id=q.id AND a.status!='failed')"
                                 else "NOT EXISTS(SELECT 1 FROM answers a WHERE a.question_id=q.id AND a.status!='failed')" }
        // A question without a review_cards row makes this subquery NULL, so it never matches, not
        // even mastery 0.
        f.mastery?.let { w += "(SELECT COALESCE(mastery,0) FROM review_cards r WHERE r.question_id=q.id) = ?"; a += it.toString() }
        if (f.onlyMastered) w += "(SELECT COALESCE(mastery,0) FROM review_cards r WHERE r.question_id=q.id) = 4"
        f.kpId?.let { w += "q.id IN (SELECT question_id FROM question_knowledge WHERE kp_id = ?)"; a += it }
        // The cause is matched as a substring of the stored JSON text.
        f.cause?.let { w += "q.id IN (SELECT question_id FROM mistake_records WHERE cause_tags_json LIKE ?)"; a += "%$it%" }
        // The leading space lets this be appended directly after "questions q".
        return Pair(if (w.isEmpty()) "" else " WHERE " + w.joinToString(" AND "), a.toTypedArray())
    }

    fun recentQuestions(limit: Int = 5) = listQuestions(limit = limit)

    /** Save edits to a question. */
    fun updateQuestion(q: Question) {
        val plain = plainOf(q.stem)
        val old = question(q.id)
        s().beginTransaction()
        try {
            // Also detaches when no old row exists, because old?.stem is then null.
            if (old?.stem != q.stem || old?.subjectId != q.subjectId) clusters.detach(q.id)
            s().update("questions", ContentValues().apply {
                put("stem", q.stem); put("stem_plain", plain); put("note", q.note)
                put("my_answer", q.myAnswer); put("correct_answer", q.correctAnswer)
                put("subject_id", q.subjectId); put("needs_review", if (q.needsReview) 1 else 0)
                put("updated_at", now()); q.difficulty?.let { put("difficulty", it) }
            }, "id = ?", arrayOf(q.id))
            // The search row is rewritten in the same transaction, so the index and the question
            // commit together.
            indexSearchRow(q.id, plain)
            s().setTransactionSuccessful()
        } finally { s().endTransaction() }
    }

    fun setNote(questionId: String, note: String) {
        s().update("questions",
            ContentValues().apply { put("note", note); put("updated_at", now()) }, "id = ?", arrayOf(questionId))
    }

    fun setCauses(questionId: String, causes: List<String>) = s().execSQL(
        "UPDATE mistake_records SET cause_tags_json = ? WHERE question_id = ?", arrayOf(Json.arrayToString(causes), questionId))

    /** Replace the knowledge points of a question; an empty list falls back to the default point. */
    fun setKps(questionId: String, subjectId: String, names: List<String>) {
        val db = s(); db.beginTransaction()
        try {
            db.delete("question_knowledge", "question_id = ?", arrayOf(questionId))
            db.delete("question_paths", "question_id = ?", arrayOf(questionId))
            if (names.isEmpty()) {
                putFallbackKp(questionId, subjectId)
            } else {
                // Duplicate names are dropped before linking.
                names.distinct().forEach { name ->
                    putKp(questionId, name, subjectId)
                }
            }
            db.execSQL("INSERT INTO learning_events(kind,source_id,semantic_done,knowledge_done,created_at)\n            VALUES('knowledge_changed',?,1,1,?)", arrayOf(questionId, now()))
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
    }

    /** Merge "a/b/c" knowledge paths into the question, creating missing points under the subject. */
    fun mergeKnowledgePaths(questionId: String, subjectId: String, paths: List<String>) {
        // Example: "Math / Algebra / / Linear" becomes [Math, Algebra, Linear]. A single segment,
        // more than 6 segments, or any segment over 80 chars drops the path. Paths equal after
        // normalizing are deduplicated, and at most 6 are kept.
        val parsed = paths.mapNotNull { path ->
            val segments = path.split('/').map { it.trim() }.filter { it.isNotBlank() }
            segments.takeIf { it.size in 2..6 && it.all { segment -> segment.length <= 80 } }
        }.distinctBy { segments -> segments.joinToString("/") { normalizeKpName(it) } }.take(6)
        val subject = subject(subjectId)
        val created = now()
        s().beginTransaction()
        try {
            val kps = kps(subjectId).toMutableList()
            if (parsed.isNotEmpty()) {
                // Only 'ai' and 'fallback' links are replaced, and only when at least one valid
                // path exists. Links from other sources stay.
                s().delete("question_paths", "question_id=? AND source IN ('ai','fallback')", arrayOf(questionId))
                s().delete("question_knowledge", "question_id=? AND source IN ('ai','fallback')", arrayOf(questionId))
            }
            parsed.forEachIndexed { index, segments ->
                var parentId: String? = null
                for (name in segments) {
                    val key = normalizeKpName(name)
                    // Points are matched by parent and normalized name. Newly created points are
                    // added to kps, so later paths with the same prefix reuse them.
                    var kp = kps.firstOrNull { it.parentId == parentId && normalizeKpName(it.name) == key }
                    if (kp == null) {
                        val stage = subject?.stage.orEmpty()
                        val id = uuid()
                        kp = Kp(id, parentId, stage, subjectId, name, 900)
                        s().insertOrThrow("knowledge_points", null, ContentValues().apply {
                            put("id", id); put("parent_id", parentId); put("stage", stage)
                            put("subject_id", subjectId); put("name", name); put("order_no", 900)
                            put("builtin", 0); put("grade", ""); put("custom_owner", "v4-ai")
                        })
                        kps += kp
                    }
                    parentId = kp.id
                }
                s().execSQL(
                    "INSERT INTO question_paths(question_id,path,source,updated_at) VALUES(?,?,'ai',?)",
                    arrayOf(questionId, segments.joinToString(" / "), created))
                // The first path is the primary one.
                s().insertWithOnConflict("question_knowledge", null, ContentValues().apply {
                    // After the loop, parentId is the leaf of the path. With CONFLICT_IGNORE, an
                    // existing link keeps its earlier weight.
                    put("question_id", questionId); put("kp_id", parentId)
                    put("weight", if (index == 0) 1.0 else 0.5); put("source", "ai")
                }, SQLiteDatabase.CONFLICT_IGNORE)
            }
            // With no valid paths, the fallback point is added only if the question has no leaf
            // point (one without children) linked yet.
            if (parsed.isEmpty()) {
                val leafExists = s().rawQuery("SELECT 1 FROM question_knowledge qk\n                    JOIN knowledge_points k ON k.id=qk.kp_id\n                    WHERE qk.question_id=? AND NOT EXISTS(\n                      SELECT 1 FROM knowledge_points child WHERE child.parent_id=k.id) LIMIT 1",
                    arrayOf(questionId)).use { it.moveToFirst() }
                if (!leafExists) putFallbackKp(questionId, subjectId)
            }
            s().execSQL("INSERT INTO learning_events(kind,source_id,semantic_done,knowledge_done,created_at)\n                VALUES('knowledge_changed',?,1,1,?)", arrayOf(questionId, created))
            s().setTransactionSuccessful()
        } finally { s().endTransaction() }
    }

    fun confirmUnderstood(actionId: String, questionIds: List<String>): Int {
        // At most 10 question ids per call.
        require(actionId.isNotBlank() && questionIds.size <= 10) { "Failed requirement." }
        return reviewFocus.confirmUnderstood(actionId, questionIds)
    }

    fun saveStudyCitations(messageId: String, citations: List<StudyCitation>) {
        s().beginTransaction(); try {
            // Only the first 10 citations are stored. Duplicates are ignored by CONFLICT_IGNORE.
            citations.take(10).forEach { citation ->
                s().insertWithOnConflict("study_citations", null, ContentValues().apply {
                    put("message_id", messageId); put("question_id", citation.question.id)
                    put("path", citation.path); put("score", citation.score)
                }, SQLiteDatabase.CONFLICT_IGNORE)
            }
            s().setTransactionSuccessful()
        } finally { s().endTransaction() }
    }

}
