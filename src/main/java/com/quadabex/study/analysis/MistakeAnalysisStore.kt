/*
 * Reads questions, leaf knowledge links and review attempts in one transaction and passes them to
 * MistakeAnalysisEngine, which builds the overview for a scope. Dismissed signal ids are boolean
 * settings under the 'analysis_hidden:' prefix. dismissed reads them and setDismissed writes them.
 * startOriginalReview opens a review session over questions that still exist and saves a generated
 * outcome for each of its items, all in one write transaction. report returns the newest stored
 * report for a scope key.
 */
package com.quadabex.study.analysis

import com.quadabex.study.data.Repo
import com.quadabex.study.data.SortMode
import com.quadabex.study.review.ReviewAttemptStore
import com.quadabex.study.review.VariantOutcome
import java.text.SimpleDateFormat
import java.util.Locale
import org.json.JSONObject

class MistakeAnalysisStore(private val repo: Repo) {
    private val db get() = repo.db.db()
    fun load(scope: AnalysisScope, now: Long = System.currentTimeMillis()): AnalysisOverview {
        // One transaction means the questions, knowledge links, attempts and dismissals all come
        // from the same database state.
        db.beginTransactionNonExclusive()
        try {
            val questions = repo.listQuestions(sort = SortMode.RECENT, limit = Int.MAX_VALUE)
            // Keeps only links from a source other than 'fallback', to leaf knowledge points
            // (those with a parent and no children) in the question's own subject. Mastery is null
            // when no progress row exists for the 'kp:<subject>:<id>' unit.
            val knowledge = db.rawQuery("""SELECT qk.question_id,k.id,k.name,k.subject_id,p.mastery
                FROM question_knowledge qk JOIN knowledge_points k ON k.id=qk.kp_id
                JOIN questions q ON q.id=qk.question_id
                LEFT JOIN knowledge_review_progress p ON p.unit_id='kp:'||k.subject_id||':'||k.id
                WHERE q.deleted_at IS NULL AND q.subject_id=k.subject_id AND qk.source!='fallback'
                AND k.parent_id IS NOT NULL
                AND NOT EXISTS(SELECT 1 FROM knowledge_points child WHERE child.parent_id=k.id)""", null).use { c ->
                buildList { while (c.moveToNext()) add(AnalysisKnowledge(c.getString(0), c.getString(1), c.getString(2), c.getString(3), if (c.isNull(4)) null else c.getInt(4))) }
            }
            // Strict parsing makes a malformed day fail, so the session time is used instead of a
            // rolled-over date.
            val formatter = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { isLenient = false }
            // Returns one row per review item of a question that is not deleted. The completion
            // time is the attempt's updated_at only when its state is completed. Otherwise the
            // query also returns the latest activity day and the session's finish or start time.
            val attempts = db.rawQuery("""SELECT i.question_id,
                CASE WHEN a.state='completed' THEN a.updated_at END,i.result,i.peeked_answer,
                COALESCE(a.wrong_attempts,0),d.day,COALESCE(s.finished_at,s.started_at)
                FROM review_items i JOIN review_sessions s ON s.id=i.session_id
                JOIN questions q ON q.id=i.question_id AND q.deleted_at IS NULL
                LEFT JOIN review_attempts a ON a.session_id=i.session_id AND a.question_id=i.question_id
                LEFT JOIN (SELECT session_id,question_id,MAX(day) AS day FROM review_daily_activity
                    GROUP BY session_id,question_id) d ON d.session_id=i.session_id AND d.question_id=i.question_id""", null).use { c ->
                buildList {
                    while (c.moveToNext()) {
                        val completedAt = if (!c.isNull(1)) {
                            c.getLong(1)
                        } else {
                            // A day string parses to local midnight of that day. A missing or
                            // unparseable day falls back to column 6.
                            c.getString(5)?.let { runCatching { formatter.parse(it)?.time }.getOrNull() } ?: c.getLong(6)
                        }
                        // A result of "right" maps to true and "wrong" to false, and anything else
                        // maps to null. The next flag marks right answers that had earlier wrong
                        // attempts. The last flag records a peeked answer.
                        add(AnalysisAttempt(
                            c.getString(0),
                            completedAt,
                            c.getString(2).let { if (it == "right") true else if (it == "wrong") false else null },
                            c.getString(2) == "right" && c.getInt(4) > 0,
                            c.getInt(3) != 0,
                        ))
                    }
                }
            }
            // Success is marked only after the engine returns, so any exception ends the
            // transaction unmarked.
            return MistakeAnalysisEngine.build(questions, knowledge, attempts, scope, now, dismissed()).also { db.setTransactionSuccessful() }
        } finally { db.endTransaction() }
    }

    fun dismissed() = db.rawQuery("SELECT key FROM settings WHERE key LIKE 'analysis_hidden:%' AND value='true'", null).use { c ->
        buildSet { while (c.moveToNext()) add(c.getString(0).removePrefix("analysis_hidden:")) }
    }

    /**
     * dismissed matches only the value 'true', so it omits the id after this call stores false.
     */
    fun setDismissed(id: String, hidden: Boolean) { repo.settings.putBool("analysis_hidden:$id", hidden) }

    fun startOriginalReview(questionIds: List<String>): String {
        db.beginTransaction()
        try {
            // Duplicates are dropped first. Ids whose question is missing or deleted are skipped.
            val active = questionIds.distinct().filter { id -> repo.question(id)?.let { it.deletedAt == null } == true }
            // Returns an empty string, with no session started, when no listed question is still
            // active.
            if (active.isEmpty()) return ""
            val session = repo.startReviewSession(active, true, true)
            val store = ReviewAttemptStore(repo.db)
            // All items share one outcome JSON with zero counts.
            val json = VariantOutcome(null, "主动练习原题", 0, 0).json()
            // Uses the session's own question ids, so each saved outcome matches an item the
            // session holds.
            for (id in repo.reviewSessionQuestionIds(session))
                store.saveGenerated(session, id, json)
            db.setTransactionSuccessful()
            return session
        } finally { db.endTransaction() }
    }

    /**
     * When reports share a created_at, the higher rowid wins. Returns null when no report exists
     * for the scope.
     */
    fun report(scope: AnalysisScope) = db.rawQuery("SELECT content_json,fingerprint,created_at FROM analysis_reports WHERE scope_json=? ORDER BY created_at DESC,rowid DESC LIMIT 1", arrayOf(scope.key)).use { c ->
        if (c.moveToFirst()) AnalysisReport(JSONObject(c.getString(0)), c.getString(1), c.getLong(2)) else null
    }
}
