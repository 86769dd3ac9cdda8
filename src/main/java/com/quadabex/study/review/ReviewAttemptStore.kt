/*
 * Persists one review attempt row per session and question and moves it through its states inside
 * database transactions. saveGenerated creates the row if it is absent and fills in generated
 * content once. submit and markNotUnderstood call it first so the row exists, then read the state,
 * write the new state and result, and run the caller's finalize callback inside the same
 * transaction. submit also records a verdict id so the same verdict is not applied twice.
 */
package com.quadabex.study.review

import com.quadabex.study.data.AppDatabase

class ReviewAttemptStore(private val helper: AppDatabase) {
    /**
     * Looked up through helper on every access rather than cached.
     */
    private val db get() = helper.db()

    /**
     * True only when a row exists and its stored ai_result_id equals verdict.
     */
    fun verdictConsumed(session: String, question: String, verdict: String) = db.rawQuery(
        "SELECT ai_result_id FROM review_attempts WHERE session_id=? AND question_id=?",
        arrayOf(session, question)
    ).use { it.moveToFirst() && it.getString(0) == verdict }

    /**
     * Returns null when no row exists for the pair.
     */
    fun get(session: String, question: String) = db.rawQuery(
        "SELECT state,user_answer,hint,generated_json FROM review_attempts WHERE session_id=? AND question_id=?",
        arrayOf(session, question)
    ).use { c -> if (c.moveToFirst()) ReviewAttempt(c.getString(0),c.getString(1),c.getString(2),c.getString(3)) else null }

    fun saveGenerated(session: String, question: String, json: String) {
        // INSERT OR IGNORE leaves an existing row untouched, so this also just ensures the row
        // exists.
        db.execSQL("INSERT OR IGNORE INTO review_attempts(session_id,question_id,generated_json,updated_at)\n            VALUES(?,?,?,?)",
            arrayOf(session, question, json, System.currentTimeMillis()))
        // Only replaces an empty generated_json, so the first non-blank content is kept and later
        // ones are dropped.
        if(json.isNotBlank()) db.execSQL(
            "UPDATE review_attempts SET generated_json=?,updated_at=?\n            WHERE session_id=? AND question_id=? AND generated_json=''",
            arrayOf(json, System.currentTimeMillis(), session, question)
        )
    }

    fun markNotUnderstood(
        session: String,
        question: String,
        answer: String,
        finalize: () -> Unit
    ): AttemptDecision {
        db.beginTransaction()
        try {
            // Passing an empty string only ensures the row exists and never overwrites generated
            // content.
            saveGenerated(session, question, "")
            val before = get(session, question)
            // Returns without setTransactionSuccessful, so nothing from this call is committed.
            if (before?.state == "completed") return AttemptDecision.ALREADY_COMPLETED
            db.execSQL(
                "UPDATE review_attempts SET state='completed',user_answer=?,result='wrong',updated_at=?\n                WHERE session_id=? AND question_id=?",
                arrayOf(answer, System.currentTimeMillis(), session, question)
            )
            // finalize runs inside the transaction; if it throws, the update is rolled back and
            // the exception propagates.
            finalize()
            db.setTransactionSuccessful()
            return AttemptDecision.WRONG
        } finally {
            db.endTransaction()
        }
    }

    fun submit(
        session: String,
        question: String,
        correct: Boolean,
        answer: String,
        hint: String,
        verdictId: String? = null,
        finalize: () -> Unit
    ): AttemptDecision {
        db.beginTransaction()
        try {
            saveGenerated(session, question, "")
            // A verdict that was already applied to this attempt is not applied twice
            if (verdictId != null) {
                val used = db.rawQuery(
                    "SELECT ai_result_id FROM review_attempts WHERE session_id=? AND question_id=?",
                    arrayOf(session, question)
                ).use { it.moveToFirst() && it.getString(0) == verdictId }
                // A reused verdict is reported as ALREADY_COMPLETED whatever the attempt's state.
                if (used) return AttemptDecision.ALREADY_COMPLETED
            }
            // saveGenerated has just inserted the row if it was absent, so get is expected to find
            // it.
            val before = get(session, question)!!
            // A decision of ALREADY_COMPLETED commits without changing the attempt.
            val decision = ReviewRules.decide(before.state, correct)
            if (decision == AttemptDecision.ALREADY_COMPLETED) {
                db.setTransactionSuccessful()
                return decision
            }
            // Only a HINT decision keeps the attempt open for another try.
            val state = if (decision == AttemptDecision.HINT) "retry_after_hint" else "completed"
            db.execSQL(
                "UPDATE review_attempts SET state=?,user_answer=?,hint=?,\n                    wrong_attempts=wrong_attempts+?,result=?,updated_at=? WHERE session_id=? AND question_id=?",
                arrayOf(
                    state,
                    answer,
                    hint,
                    if (correct) 0 else 1,
                    if (state == "completed") {
                        // result is filled only when the attempt completes; after a hint it is
                        // written as null.
                        if (correct) "right" else "wrong"
                    } else null,
                    System.currentTimeMillis(),
                    session,
                    question
                )
            )
            // finalize is skipped after a hint because the attempt is still open.
            if (decision != AttemptDecision.HINT) finalize()
            // Stored only after the decision is written, so a later submit with the same verdictId
            // stops at the check above.
            if (verdictId != null) db.execSQL(
                "UPDATE review_attempts SET ai_result_id=? WHERE session_id=? AND question_id=?",
                arrayOf(verdictId, session, question)
            )
            db.setTransactionSuccessful()
            return decision
        } finally {
            db.endTransaction()
        }
    }
}
