package com.quadabex.study.data

import android.content.ContentValues
import android.database.Cursor
import com.quadabex.study.diagram.DiagramSpec
import com.quadabex.study.util.Dates
import com.quadabex.study.util.Fingerprint
import com.quadabex.study.util.Json
import com.quadabex.study.util.now
import com.quadabex.study.util.uuid
import org.json.JSONArray
import org.json.JSONObject

class Repo(private val db: Database) {
    /** Merge 是 atomic 操作: 找相似旧题 (同科目同图表) → 合并入旧题; 否则新建题. */
    fun flowBackQuestion(
        stem: String,
        subjectId: String,
        kpNames: List<String>,
        cause: String,
        myAnswer: String,
        correctAnswer: String,
        practiceSetId: String,
        diagramsJson: String
    ): Question {
        val normalizedDiagrams = diagramsJson.ifBlank { "[]" }
        // Malformed JSON throws here, before the transaction opens, so nothing is written.
        val absoluteDiagrams = JSONArray(normalizedDiagrams).toString()
        // Runs before the transaction, so an exception from it leaves the database untouched.
        DiagramSpec.parseForGeneration(absoluteDiagrams)
        s().beginTransaction()
        try {
            // 找相似已有题, 同科目且图表一致才算同题.
            val target = findSimilarQuestions(stem).firstOrNull { candidate ->
                if (candidate.subjectId != subjectId) return@firstOrNull false
                val candidateDiagrams = diagrams(candidate.id).ifBlank { "[]" }
                // Exact string comparison. The new side is the JSONArray.toString() form, and a
                // blank stored value counts as "[]".
                candidateDiagrams == absoluteDiagrams
            }
            val result = if (target != null) {
                // Opens its own transaction nested inside the one begun above. Its writes persist
                // only once the outer transaction at the end of this method is marked successful
                // and ended.
                mergeFlowBack(
                    existing = target,
                    mergedStem = stem,
                    subjectId = subjectId,
                    kps = kpNames,
                    cause = cause,
                    myAnswer = myAnswer,
                    correctAnswer = correctAnswer,
                    practiceSetId = practiceSetId
                )
                // 流回重做又错一次: 登记新错题, 失败不影响合并
                runCatching { registerNewMistake(target.id) }
                // Re-read to return the merged row. Falls back to the pre-merge snapshot if the
                // read yields null.
                question(target.id) ?: target
            } else {
                saveQuestion(
                    stem = stem,
                    subjectId = subjectId,
                    kps = kpNames,
                    tags = emptyList(),
                    causeTags = listOf(cause),
                    sourceType = "practice",
                    photoDataUrl = null,
                    myAnswer = myAnswer,
                    correctAnswer = correctAnswer,
                    note = "",
                    formulaTags = emptyList(),
                    practiceSetId = practiceSetId,
                    diagramsJson = absoluteDiagrams
                )
            }
            s().setTransactionSuccessful()
            return result
        } finally {
            s().endTransaction()
        }
    }

    fun findSimilarQuestion(stem: String, excludeId: String? = null): Question? =
        findSimilarQuestions(stem, excludeId).firstOrNull()

    // 默认只扫描最近创建的 500 道题
    fun findSimilarQuestions(stem: String, excludeId: String? = null, scanLimit: Int = 500): List<Question> =
        similarQuestionIds(stem, excludeId, scanLimit).mapNotNull { id -> question(id) }

    fun countSimilarQuestions(stem: String, excludeId: String? = null, scanLimit: Int = 500): Int =
        similarQuestionIds(stem, excludeId, scanLimit).size

    /**
     * Similarity is checked in Kotlin over the scanLimit newest non-deleted rows only. With 600
     * questions and the default 500, the 100 oldest are never compared.
     */
    private fun similarQuestionIds(stem: String, excludeId: String?, scanLimit: Int): List<String> {
        if (stem.isBlank()) return emptyList()
        val ids = ArrayList<String>()
        s().rawQuery(
            "SELECT id, stem, stem_plain FROM questions WHERE deleted_at IS NULL ORDER BY created_at DESC LIMIT $scanLimit",
            null
        ).use { c ->
            while (c.moveToNext()) {
                val id = c.getString(0)
                if (id == excludeId) continue
                // Falls back to the raw stem when stem_plain is blank.
                val oldPlain = c.getString(2).ifBlank { c.getString(1) }
                if (Fingerprint.similar(stem, oldPlain)) ids.add(id)
            }
        }
        return ids
    }

    fun kpIdsOf(questionId: String): Set<String> =
        s().rawQuery("SELECT kp_id FROM question_knowledge WHERE question_id = ?", arrayOf(questionId)).use { c ->
            val r = mutableSetOf<String>()
            while (c.moveToNext()) r.add(c.getString(0))
            r
        }

    private fun tagIdsOf(questionId: String): Set<String> =
        s().rawQuery("SELECT tag_id FROM question_tags WHERE question_id = ?", arrayOf(questionId)).use { c ->
            val r = mutableSetOf<String>()
            while (c.moveToNext()) r.add(c.getString(0))
            r
        }

    /**
     * Only the newest mistake record is read. Each merge writes the union of these causes plus the
     * new one into a fresh record, so the newest record carries every cause merged so far.
     */
    private fun causesOf(questionId: String): List<String> =
        s().rawQuery(
            "SELECT cause_tags_json FROM mistake_records WHERE question_id = ? ORDER BY wrong_at DESC LIMIT 1",
            arrayOf(questionId)
        ).use { c -> if (c.moveToFirst()) Json.strArray(c.getString(0)) else emptyList() }

    /**
     * Keys here must match those undoMerge reads back. A missing lastReviewedAt is stored as JSON
     * null so undo can tell it apart and write SQL NULL.
     */
    private fun cardJson(c: ReviewCard) = JSONObject()
        .put("mastery", c.mastery)
        .put("intervalIdx", c.intervalIdx)
        .put("dueAt", c.dueAt)
        .put("lastReviewedAt", c.lastReviewedAt ?: JSONObject.NULL)
        .put("reviewCount", c.reviewCount)
        .put("rightCount", c.rightCount)
        .put("wrongCount", c.wrongCount)
        .put("streak", c.streak)
        .put("pinnedToday", c.pinnedToday)
        .put("suspended", c.suspended)

    private fun jsonArrayOf(items: Collection<String>) = JSONArray().also { array ->
        for (item in items) array.put(item)
    }

    // Merge 入现有题: 重置 mastery=0, 合并 cause, 记 merge_log
    private fun mergeFlowBack(
        existing: Question,
        mergedStem: String,
        subjectId: String,
        kps: List<String>,
        cause: String,
        myAnswer: String,
        correctAnswer: String,
        practiceSetId: String
    ): String {
        // Snapshots are taken before any write, so before_json holds the pre-merge state and the
        // kp and tag diffs below see only what this merge added.
        val now = com.quadabex.study.util.now()
        val beforeKps = kpIdsOf(existing.id)
        val beforeTags = tagIdsOf(existing.id)
        val card = card(existing.id)
        // 新题面明显更长 (超过旧题面 1.1 倍) 才替换旧题面
        val refreshedStemPlain = plainOf(mergedStem)
        // Example: an old plain stem of 100 characters is replaced only by a new one longer than
        // 110. An empty old plain stem is replaced by any non-empty new one.
        val keepExistingStem = refreshedStemPlain.length <= existing.stemPlain.length * 1.1
        val mergedStemText = if (keepExistingStem) existing.stem else mergedStem
        val mergedStemPlain = if (keepExistingStem) existing.stemPlain else refreshedStemPlain
        // 答案：旧空时写新, 否则保留旧
        val newMy = if (existing.myAnswer.isBlank()) myAnswer else existing.myAnswer
        val newCorrect = if (existing.correctAnswer.isBlank()) correctAnswer else existing.correctAnswer
        // cause 合并: 旧 cause + 新 cause
        val mergedCauses = (causesOf(existing.id).toSet() + when {
            cause.isNotBlank() -> setOf(cause)
            else -> emptySet()
        }).toMutableSet()
        val mistakeRecordId = uuid()
        val mergeLogId = uuid()
        s().beginTransaction()
        try {
            // 更新题
            s().update("questions", ContentValues().apply {
                put("stem", mergedStemText)
                put("stem_plain", mergedStemPlain)
                put("my_answer", newMy)
                put("correct_answer", newCorrect)
                // Becomes "ready" whenever the kept correct answer is non-blank; otherwise the old
                // state stays.
                put("answer_state", if (newCorrect.isNotBlank()) "ready" else existing.answerState)
                // Recomputed from the plain stem actually kept, so fingerprint and stem_plain stay
                // in step.
                put("fingerprint", Fingerprint.simHash(mergedStemPlain).toString())
                put("updated_at", now)
            }, "id = ?", arrayOf(existing.id))
            indexSearchRow(existing.id, mergedStemPlain)
            // kps 叠加
            if (kps.isNotEmpty()) {
                // The existing subject wins. The given one is used only when the stored one is
                // blank.
                val s = existing.subjectId.ifBlank { subjectId }
                kps.forEach { putKp(existing.id, it, s) }
            }
            // 追加一条 mistake_record
            s().insert("mistake_records", null, ContentValues().apply {
                put("id", mistakeRecordId)
                put("question_id", existing.id)
                put("wrong_at", now)
                put("cause_tags_json", Json.arrayToString(mergedCauses.toList()))
                // Stores this attempt's answer, not the answer kept on the question.
                put("my_answer", myAnswer)
                put("note", existing.note)
                put("source_type", "practice")
                put("count_adj", 1)
            })
            // 复习卡: mastery=0, interval=0, 到期不晚于明天
            if (card == null) {
                s().insert("review_cards", null, ContentValues().apply {
                    put("id", uuid())
                    put("question_id", existing.id)
                    put("mastery", 0)
                    put("interval_idx", 0)
                    put("due_at", Dates.addDays(now, 1))
                    put("last_reviewed_at", now)
                })
            } else {
                s().update("review_cards", ContentValues().apply {
                    put("mastery", 0)
                    put("interval_idx", 0)
                    // An existing due date is never pushed later. Due in 5 days becomes tomorrow,
                    // while one already overdue stays as it is.
                    put("due_at", minOf(card.dueAt, Dates.addDays(now, 1)))
                }, "question_id = ?", arrayOf(existing.id))
            }
            // Only ids absent before the merge are logged, so undo removes these links and leaves
            // ones that already existed.
            val addedKpIds = kpIdsOf(existing.id) - beforeKps
            val addedTagIds = tagIdsOf(existing.id) - beforeTags
            val before = JSONObject()
                .put("stem", existing.stem)
                .put("stemPlain", existing.stemPlain)
                .put("myAnswer", existing.myAnswer)
                .put("correctAnswer", existing.correctAnswer)
                .put("answerState", existing.answerState)
                .put("updatedAt", existing.updatedAt)
                .put("card", card?.let(::cardJson) ?: JSONObject.NULL)
                .put("addedMistakeRecordId", mistakeRecordId)
                .put("addedKpIds", jsonArrayOf(addedKpIds))
                .put("addedTagIds", jsonArrayOf(addedTagIds))
            // undoMerge reads only before_json. This object records the incoming side of the
            // merge.
            val after = JSONObject()
                .put("practiceSetId", practiceSetId)
                .put("mergedStem", mergedStem)
                .put("cause", cause)
                .put("countAdjAdded", 1)
                .put("mastery", 0)
            s().insert("merge_log", null, ContentValues().apply {
                put("id", mergeLogId)
                put("question_id", existing.id)
                put("merged_stem", mergedStem)
                put("practice_set_id", practiceSetId)
                put("before_json", before.toString())
                put("after_json", after.toString())
                put("created_at", now)
                put("undone", 0)
            })
            s().setTransactionSuccessful()
        } finally { s().endTransaction() }
        // Runs after this method's transaction ends. When called from flowBackQuestion, the outer
        // transaction is still open.
        checkAchievements()
        return mergeLogId
    }

    fun mergeLog(id: String): MergeLog? =
        s().rawQuery("SELECT * FROM merge_log WHERE id = ?", arrayOf(id)).use { c ->
            if (c.moveToFirst()) readMergeLog(c) else null
        }

    fun mergeLogs(questionId: String? = null, limit: Int = 50): List<MergeLog> {
        // A null or blank questionId lists logs of all questions, newest first.
        val where = if (!questionId.isNullOrBlank()) " WHERE question_id = ?" else ""
        val args = if (!questionId.isNullOrBlank()) arrayOf(questionId) else null
        return s().rawQuery(
            "SELECT * FROM merge_log$where ORDER BY created_at DESC LIMIT $limit", args
        ).use { c -> buildList { while (c.moveToNext()) add(readMergeLog(c)) } }
    }

    private fun readMergeLog(c: Cursor) = MergeLog(
        id = c.str("id"), questionId = c.str("question_id"),
        mergedStem = c.str("merged_stem"), practiceSetId = c.strOrNull("practice_set_id"),
        beforeJson = c.str("before_json"), afterJson = c.str("after_json"),
        createdAt = c.long("created_at"), undone = c.bool("undone")
    )

    /** undo merge: 从 merge_log 恢复快照, 删 mistake_record */
    fun undoMerge(id: String): Boolean {
        // Returns false for an unknown log, one already undone, or before_json for which Json.obj
        // returns null. Nothing is written in those cases.
        val log = mergeLog(id) ?: return false
        if (log.undone) return false
        val before = Json.obj(log.beforeJson) ?: return false
        s().beginTransaction()
        try {
            before.optString("addedMistakeRecordId").takeIf { it.isNotBlank() }?.let { recordId ->
                s().delete("mistake_records", "id = ?", arrayOf(recordId))
            }
            val addedKps = before.optJSONArray("addedKpIds") ?: JSONArray()
            for (index in 0 until addedKps.length()) {
                s().delete(
                    "question_knowledge", "question_id = ? AND kp_id = ?",
                    arrayOf(log.questionId, addedKps.optString(index))
                )
            }
            val addedTags = before.optJSONArray("addedTagIds") ?: JSONArray()
            for (index in 0 until addedTags.length()) {
                s().delete(
                    "question_tags", "question_id = ? AND tag_id = ?",
                    arrayOf(log.questionId, addedTags.optString(index))
                )
            }
            val restoredStemPlain = before.optString("stemPlain")
            s().update("questions", ContentValues().apply {
                put("stem", before.optString("stem"))
                put("stem_plain", restoredStemPlain)
                put("my_answer", before.optString("myAnswer"))
                put("correct_answer", before.optString("correctAnswer"))
                put("answer_state", before.optString("answerState", "none"))
                put("fingerprint", Fingerprint.simHash(restoredStemPlain).toString())
                // Falls back to the current time when the snapshot lacks updatedAt.
                put("updated_at", before.optLong("updatedAt", now()))
            }, "id = ?", arrayOf(log.questionId))
            indexSearchRow(log.questionId, restoredStemPlain)
            val card = before.optJSONObject("card")
            // No card before the merge means the card the merge inserted is deleted.
            if (card == null) {
                s().delete("review_cards", "question_id = ?", arrayOf(log.questionId))
            } else {
                // Every stored counter is overwritten with the snapshot, so reviews recorded since
                // the merge are replaced too.
                s().update("review_cards", ContentValues().apply {
                    put("mastery", card.optInt("mastery"))
                    put("interval_idx", card.optInt("intervalIdx"))
                    put("due_at", card.optLong("dueAt"))
                    put("review_count", card.optInt("reviewCount"))
                    put("right_count", card.optInt("rightCount"))
                    put("wrong_count", card.optInt("wrongCount"))
                    put("streak", card.optInt("streak"))
                    put("pinned_today", if (card.optBoolean("pinnedToday")) 1 else 0)
                    put("suspended", if (card.optBoolean("suspended")) 1 else 0)
                    if (card.isNull("lastReviewedAt")) putNull("last_reviewed_at")
                    else put("last_reviewed_at", card.optLong("lastReviewedAt"))
                }, "question_id = ?", arrayOf(log.questionId))
            }
            // Set in the same transaction as the restore, so a repeated call returns false at the
            // check above.
            s().update("merge_log", ContentValues().apply { put("undone", 1) }, "id = ?", arrayOf(id))
            s().setTransactionSuccessful()
        } finally { s().endTransaction() }
        return true
    }

}
