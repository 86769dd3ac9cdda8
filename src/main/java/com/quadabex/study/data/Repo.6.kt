package com.quadabex.study.data

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import com.quadabex.study.review.KnowledgeReviewStore
import com.quadabex.study.util.Dates
import com.quadabex.study.util.SettingsStore
import com.quadabex.study.util.now
import com.quadabex.study.util.uuid

class Repo(
    private val settings: SettingsStore,
    private val reviewFocus: KnowledgeReviewStore,
) {
    fun markMastered(questionId: String, sessionId: String? = null) {
        reviewFocus.setMastered(questionId, true, sessionId)
        checkAchievements()
    }

    fun unmarkMastered(questionId: String) {
        reviewFocus.setMastered(questionId, false)
    }

    fun setPinnedToday(questionId: String, pinned: Boolean) {
        s().update("review_cards", ContentValues().apply { put("pinned_today", if (pinned) 1 else 0) }, "question_id = ?", arrayOf(questionId))
    }

    fun suspend(questionId: String, suspended: Boolean) {
        s().update("review_cards", ContentValues().apply { put("suspended", if (suspended) 1 else 0) }, "question_id = ?", arrayOf(questionId))
    }

    /**
     * Opens a review run and captures its queue together with the session
     * row in one transaction.
     */
    fun startReviewSession(
        questionIds: List<String>,
        includeFuture: Boolean = false,
        selfPaced: Boolean = false,
    ): String {
        val id = uuid()
        // Android nests transactions, so the inner one opened by prepareReviewSession joins this
        // one. If any inner step ends without marking success, the whole run rolls back, including
        // the session row.
        s().beginTransaction()
        try {
            s().insertOrThrow("review_sessions", null, ContentValues().apply {
                put("id", id)
                put("started_at", now())
                put("total", questionIds.size)
                put("question_ids", questionIds.joinToString(","))
                put("self_paced", if (selfPaced) 1 else 0)
            })
            // The queue is captured with duplicates removed, while question_ids and total above
            // keep the list as submitted.
            reviewFocus.capture(
                sessionId = id,
                submittedQuestionIds = questionIds.distinct(),
                includeFuture = includeFuture,
            )
            // Runs after capture so that prepareReviewSession finds an existing snapshot and does
            // not capture again.
            prepareReviewSession(id)
            s().setTransactionSuccessful()
        } finally {
            s().endTransaction()
        }
        return id
    }

    /**
     * Builds the next review run as one transaction. When nothing is
     * scheduled, falls back to a self-paced run that includes future cards.
     * Returns an empty string if there is nothing to review.
     */
    fun startNextReviewSession(): String {
        s().beginTransaction()
        try {
            val unit = settings.getAvgSecondsPerQuestion()
            val cap = settings.getMaxPerClassPerDay()
            val scheduledQueue = reviewQueue(
                budgetMinutes = settings.getDailyReviewMinutes(),
                maxPerClass = cap,
                avgSecondsPerQuestion = unit,
            )
            // A budget of 0 with includeFuture and selfPaced is the fallback used only when
            // nothing is scheduled.
            val queue = scheduledQueue.ifEmpty {
                reviewQueue(
                    budgetMinutes = 0,
                    maxPerClass = cap,
                    avgSecondsPerQuestion = unit,
                    includeFuture = true,
                    selfPaced = true,
                )
            }
            val sessionId = if (queue.isEmpty()) {
                ""
            } else {
                startReviewSession(
                    questionIds = queue.map { it.question.id },
                    includeFuture = scheduledQueue.isEmpty(),
                    selfPaced = scheduledQueue.isEmpty(),
                )
            }
            s().setTransactionSuccessful()
            return sessionId
        } finally {
            s().endTransaction()
        }
    }

    /**
     * Freezes the session's queue. Already answered items keep their place;
     * the remaining ones are captured once and resumed from that snapshot.
     * A session without any queue takes the current review queue.
     */
    fun prepareReviewSession(sessionId: String): List<Question> {
        s().beginTransaction()
        try {
            val session = reviewSession(sessionId) ?: return emptyList()
            val recorded = s().rawQuery(
                "SELECT question_id FROM review_items WHERE session_id=? ORDER BY rowid",
                arrayOf(sessionId),
            ).use { c -> buildList<String> { while (c.moveToNext()) add(c.getString(0)) }
            }.distinct()
            // If no item rows exist yet, the first done_count ids count as answered. For example,
            // with ids a,b,c and done 1, only a is kept in place.
            val protectedIds = recorded.ifEmpty { session.questionIds.take(session.done) }
            val unresolved = session.questionIds.filterNot { it in protectedIds }
            // A session that stored no ids takes today's queue. A session whose ids are all
            // answered freezes nothing.
            val toFreeze = unresolved.ifEmpty {
                if (session.questionIds.isEmpty()) {
                    reviewQueue(
                        budgetMinutes = settings.getDailyReviewMinutes(),
                        maxPerClass = settings.getMaxPerClassPerDay(),
                        avgSecondsPerQuestion = settings.getAvgSecondsPerQuestion(),
                    ).map { it.question.id }
                } else {
                    emptyList()
                }
            }
            val hasSnapshot = s().rawQuery(
                "SELECT 1 FROM review_session_targets WHERE session_id=? LIMIT 1",
                arrayOf(sessionId),
            ).use { it.moveToFirst() }
            // The snapshot is written once per session. Later calls resume from it rather than
            // recapturing.
            if (!hasSnapshot && toFreeze.isNotEmpty()) {
                reviewFocus.capture(sessionId, toFreeze)
            }
            val canonical = reviewFocus.resumable(sessionId, toFreeze)
            // Answered ids stay in front, and total is rewritten to match the rebuilt list.
            val finalQueue = protectedIds + canonical
            s().update(
                "review_sessions",
                ContentValues().apply {
                    put("question_ids", finalQueue.joinToString(","))
                    put("total", finalQueue.size)
                },
                "id=?",
                arrayOf(sessionId),
            )
            s().setTransactionSuccessful()
            // Returns only the remaining questions. Ids with no matching question are dropped.
            return canonical.mapNotNull { question(it) }
        } finally {
            s().endTransaction()
        }
    }

    fun reviewSession(id: String): ReviewSessionRow? {
        val cursor = s().rawQuery("SELECT * FROM review_sessions WHERE id = ?", arrayOf(id))
        return cursor.use {
            if (!it.moveToFirst()) return null
            ReviewSessionRow(
                str(it, "id"),
                long(it, "started_at"),
                longOrNull(it, "finished_at"),
                int(it, "total"),
                int(it, "done_count"),
                int(it, "right_count"),
                int(it, "wrong_count"),
                int(it, "skipped_count"),
                questionIdsOf(it),
            )
        }
    }

    fun reviewSessionQuestionIds(sessionId: String): List<String> {
        val cursor = s().rawQuery(
            "SELECT question_ids FROM review_sessions WHERE id = ?",
            arrayOf(sessionId),
        )
        return cursor.use {
            if (!it.moveToFirst()) emptyList() else questionIdsOf(it)
        }
    }

    /**
     * A missing column or a null value gives an empty list, and blank entries between commas are
     * skipped.
     */
    private fun questionIdsOf(c: android.database.Cursor): List<String> =
        runCatching { strOrNull(c, "question_ids") }.getOrNull()
            .orEmpty()
            .split(',')
            .map(String::trim)
            .filter(String::isNotBlank)

    /**
     * Records one reviewed item at most once per session and bumps the
     * session counters in the same transaction.
     */
    fun recordReviewItem(
        sessionId: String,
        questionId: String,
        result: String,
        before: Int,
        after: Int,
        peeked: Boolean,
        ms: Long,
    ) {
        s().beginTransaction()
        try {
            val already = s().rawQuery(
                "SELECT 1 FROM review_items WHERE session_id=? AND question_id=? LIMIT 1",
                arrayOf(sessionId, questionId),
            ).use { it.moveToFirst() }
            // A repeat call still commits but changes nothing, so counters never count the same
            // question twice in one session.
            if (already) {
                s().setTransactionSuccessful()
                return
            }
            // Re-check the run's allowance inside the item transaction.
            reviewFocus.requireAllowance(sessionId)
            // The activity record and the item row share this transaction.
            reviewFocus.recordActivity(sessionId, questionId)
            s().insertOrThrow("review_items", null, ContentValues().apply {
                put("id", uuid())
                put("session_id", sessionId)
                put("question_id", questionId)
                put("result", result); put("mastery_before", before); put("mastery_after", after)
                put("peeked_answer", if (peeked) 1 else 0); put("time_spent_ms", ms)
            })
            // Any result other than "skipped" or "right" counts as wrong. $col is always one of
            // these three column names.
            val col = when (result) { "skipped" -> "skipped_count"; "right" -> "right_count"; else -> "wrong_count" }
            s().execSQL("UPDATE review_sessions SET done_count = done_count + 1, $col = $col + 1 WHERE id = ?", arrayOf(sessionId))
            s().setTransactionSuccessful()
        } finally {
            s().endTransaction()
        }
    }

    fun finishReviewSession(sessionId: String) {
        s().update("review_sessions", ContentValues().apply { put("finished_at", now()) }, "id = ?", arrayOf(sessionId))
        // The streak is bumped whenever a session is finished, even if it is finished again.
        bumpStreakIfNeeded()
        checkAchievements()
    }

    /**
     * Most recently started review session that was never finished, or null.
     */
    fun unfinishedReviewSession(): ReviewSessionRow? = s().rawQuery(
        "SELECT * FROM review_sessions WHERE finished_at IS NULL ORDER BY started_at DESC LIMIT 1", null,
    ).use {
        if (!it.moveToFirst()) null
        else ReviewSessionRow(
            str(it, "id"), long(it, "started_at"), longOrNull(it, "finished_at"),
            int(it, "total"), int(it, "done_count"), int(it, "right_count"), int(it, "wrong_count"), int(it, "skipped_count"),
            questionIdsOf(it),
        )
    }

    private fun bumpStreakIfNeeded() {
        val today = Dates.dayKey()
        val last = settings.getString("lastStudyDay", "")
        // Runs at most once a day. A gap of more than one day resets the streak to 1. For example,
        // last study yesterday with streak 4 gives 5.
        if (last == today) return
        val yesterday = Dates.dayKey(Dates.addDays(now(), -1))
        val streak = if (last == yesterday) settings.getInt("studyStreak", 0) + 1 else 1
        settings.putInt("studyStreak", streak)
        settings.putString("lastStudyDay", today)
        // longestStreak only ever grows.
        settings.putInt("longestStreak", maxOf(streak, settings.getInt("longestStreak", 0)))
    }

    fun streak(): Int = settings.getInt("studyStreak", 0)

    /**
     * Reads today's daily statistics, lets [block] change them and writes
     * the row back.
     */
    private fun bumpDaily(block: (DailyDraft) -> Unit) {
        val today = Dates.dayKey()
        val draft = DailyDraft()
        // With no row for today, the draft keeps its initial values.
        s().rawQuery("SELECT * FROM daily_stats WHERE date = ?", arrayOf(today)).use { c ->
            if (c.moveToFirst()) {
                draft.added = int(c, "added"); draft.reviewed = int(c, "reviewed"); draft.correct = int(c, "correct")
                draft.practice = int(c, "answered_practice"); draft.masterySum = int(c, "mastery_sum")
                draft.minutes = int(c, "minutes_spent")
            }
        }
        block(draft)
        val cv = ContentValues().apply {
            put("date", today)
            put("added", draft.added); put("reviewed", draft.reviewed); put("correct", draft.correct)
            put("answered_practice", draft.practice); put("mastery_sum", draft.masterySum)
            put("minutes_spent", draft.minutes)
        }
        // CONFLICT_REPLACE writes the whole row again from the draft. This is a read-modify-write
        // and is not wrapped in its own transaction here.
        s().insertWithOnConflict("daily_stats", null, cv, SQLiteDatabase.CONFLICT_REPLACE)
    }

    // Counts one practice answer in today's statistics.
    fun bumpPracticeStat(correct: Boolean) { bumpDaily { draft -> draft.practice += 1; if (correct) draft.correct += 1 } }

    /**
     * With days = 7, the range runs from six days ago through today. The >= check relies on day
     * keys sorting as strings in date order.
     */
    fun dailyStats(days: Int = 7): List<DailyStatRow> = s().rawQuery(
        "SELECT * FROM daily_stats WHERE date >= ? ORDER BY date", arrayOf(Dates.dayKey(Dates.addDays(now(), -days + 1))),
    ).use { c ->
        generateSequence { if (c.moveToNext()) DailyStatRow(str(c, "date"), int(c, "added"), int(c, "reviewed"), int(c, "correct"), int(c, "answered_practice"), int(c, "mastery_sum"), int(c, "minutes_spent")) else null }.toList()
    }

}
