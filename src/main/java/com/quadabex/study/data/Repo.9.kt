package com.quadabex.study.data

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import com.quadabex.study.util.Json
import com.quadabex.study.util.now
import com.quadabex.study.util.uuid
import java.text.Normalizer
import java.util.Locale
import org.json.JSONObject

class Repo {

    fun weakPoints(includeIgnored: Boolean): List<WeakPoint> {
        // Without includeIgnored only 'active' rows are listed. Rows are sorted by severity, then
        // by most recently seen.
        val listSql = "SELECT * FROM weak_points" + (if (includeIgnored) "" else " WHERE status = 'active'") + " ORDER BY severity DESC, last_seen_at DESC"
        return s().rawQuery(listSql, null).use { c ->
            val out = mutableListOf<WeakPoint>()
            while (c.moveToNext()) {
                out.add(WeakPoint(
                    id = c.str("id"), title = c.str("title"),
                    questionIds = Json.strArray(c.str("question_ids_json")),
                    evidence = c.str("evidence"), cause = c.str("cause"), advice = c.str("advice"),
                    severity = c.int("severity"), status = c.str("status")
                ))
            }
            out
        }
    }

    fun saveWeakPoints(items: List<WeakPoint>, reportId: String?) {
        val now = now()
        // All items commit together. If any insert throws, endTransaction runs without
        // setTransactionSuccessful and rolls the batch back.
        s().beginTransaction()
        try {
            for (it in items) {
                // Each row gets a fresh id, and CONFLICT_IGNORE skips a row that breaks a
                // constraint instead of failing the batch.
                s().insertWithOnConflict("weak_points", null, ContentValues().apply {
                    put("id", uuid())
                    put("title", it.title)
                    put("question_ids_json", Json.arrayToString(it.questionIds))
                    put("evidence", it.evidence)
                    put("cause", it.cause)
                    put("advice", it.advice)
                    // Severity is clamped to 1..5, so 7 is stored as 5 and 0 as 1.
                    put("severity", it.severity.coerceIn(1, 5))
                    put("status", "active")
                    put("first_seen_at", now)
                    put("last_seen_at", now)
                    put("source_report_id", reportId)
                }, SQLiteDatabase.CONFLICT_IGNORE)
            }
            s().setTransactionSuccessful()
        } finally {
            s().endTransaction()
        }
    }

    fun setWeakPointStatus(id: String, status: String) {
        // Changing status also refreshes last_seen_at, which moves the item up among items of
        // equal severity in weakPoints().
        s().update("weak_points", ContentValues().apply { put("status", status); put("last_seen_at", now()) }, "id = ?", arrayOf(id))
    }

    // ===== AI 分析报告 =====
    fun saveReport(scopeJson: String, fingerprint: String, contentJson: String, providerId: String?, modelId: String?, tin: Int, tout: Int): String {
        val id = uuid()
        s().insert("analysis_reports", null, ContentValues().apply {
            put("id", id); put("scope_json", scopeJson); put("fingerprint", fingerprint); put("content_json", contentJson)
            put("provider_id", providerId); put("model_id", modelId); put("tokens_in", tin); put("tokens_out", tout); put("created_at", now())
        })
        return id
    }

    fun latestReport(): JSONObject? = s().rawQuery("SELECT content_json FROM analysis_reports ORDER BY created_at DESC LIMIT 1", null).use { c ->
        if (c.moveToFirst()) Json.obj(c.getString(0)) else null
    }

    /**
     * Returns null when no report exists yet.
     */
    fun reportAge(): Long? = s().rawQuery("SELECT created_at FROM analysis_reports ORDER BY created_at DESC LIMIT 1", null).use { c ->
        if (c.moveToFirst()) c.getLong(0) else null
    }

    /** 全题库指纹：题目变更 / 软删即缓存失效。 */
    fun questionsFingerprint(): String {
        val sb = StringBuilder()
        s().rawQuery("SELECT id, updated_at FROM questions WHERE deleted_at IS NULL ORDER BY id", null).use { c ->
            while (c.moveToNext()) sb.append(c.getString(0)).append(c.getLong(1))
        }
        // Any edit changes a row's updated_at, and a soft delete drops the row, so either one
        // changes the string. The string length is appended alongside its hash.
        return sb.toString().hashCode().toString() + "-" + sb.length
    }

    /** 学科下全部 KP 的掌握度聚合 [(kp, 题数, 平均掌握度)]，子孙知识点经递归 CTE 归并到祖先。 */
    fun kpAggregates(subjectId: String): List<Triple<Kp, Int, Int>> {
        val kpList = kps(subjectId)
        // Each KP is a root that includes itself and all its same-subject descendants. Only
        // questions tagged on leaf KPs (no children) count. DISTINCT stops a question tagged on
        // two leaves under one root from being counted twice.
        val directByKp = s().rawQuery("""
            WITH RECURSIVE descendants(root_id,node_id) AS (
                SELECT id,id FROM knowledge_points WHERE subject_id=?
                UNION ALL SELECT d.root_id,child.id FROM descendants d
                JOIN knowledge_points child ON child.parent_id=d.node_id AND child.subject_id=?),
            mapped AS (
                SELECT DISTINCT d.root_id,q.id,r.mastery FROM descendants d
                JOIN question_knowledge qk ON qk.kp_id=d.node_id
                JOIN knowledge_points leaf ON leaf.id=qk.kp_id
                JOIN questions q ON q.id=qk.question_id AND q.deleted_at IS NULL AND q.subject_id=?
                LEFT JOIN review_cards r ON r.question_id=q.id
                WHERE NOT EXISTS(SELECT 1 FROM knowledge_points child WHERE child.parent_id=leaf.id))
            SELECT root_id,COUNT(*),COALESCE(AVG(mastery),0) FROM mapped GROUP BY root_id
        """.trimIndent(), arrayOf(subjectId, subjectId, subjectId)).use { c ->
            buildMap {
                // The average is truncated to Int, so masteries 70 and 85 give 77. Questions with
                // no review card add to the count, but AVG skips their NULL mastery.
                while (c.moveToNext()) put(c.getString(0), c.getInt(1) to c.getInt(2))
            }
        }
        // Every KP from kps() is returned in that order, and a KP with no mapped questions gets
        // (0, 0).
        return kpList.map {
            val direct = directByKp[it.id]
            Triple(it, direct?.first ?: 0, direct?.second ?: 0)
        }
    }

    /** Canonical dedupe key: compatibility-normalized, case-folded, and with whitespace removed. */
    private fun normalizeKpName(name: String): String =
        Normalizer.normalize(name, Normalizer.Form.NFKC).lowercase(Locale.ROOT).filterNot(Char::isWhitespace)

    // ===== 举一反三：练习集 =====
    fun createPracticeSet(source: String, count: Int, difficulty: String, scopeJson: String): PracticeSet {
        val id = uuid()
        s().insert("practice_sets", null, ContentValues().apply {
            put("id", id); put("scope_json", scopeJson); put("source", source); put("count", count)
            put("difficulty", difficulty); put("status", "ready"); put("created_at", now())
        })
        return PracticeSet(id, source, count, difficulty, "ready", now())
    }

    fun addPracticeItem(setId: String, order: Int, questionId: String?, generatedJson: String?): PracticeItem {
        val id = uuid()
        s().insert("practice_items", null, ContentValues().apply {
            put("id", id); put("set_id", setId); put("order_no", order)
            if (questionId != null) put("question_id", questionId)
            if (generatedJson != null) put("generated_json", generatedJson)
        })
        return PracticeItem(id, setId, order, questionId, generatedJson, null, null, "self", 0L)
    }

    fun practiceItems(setId: String): List<PracticeItem> {
        return s().rawQuery("SELECT * FROM practice_items WHERE set_id = ? ORDER BY order_no", arrayOf(setId)).use { c ->
            val out = mutableListOf<PracticeItem>()
            while (c.moveToNext()) {
                // An unanswered item reads correct as null rather than false.
                out.add(PracticeItem(c.str("id"), c.str("set_id"), c.int("order_no"), c.strOrNull("question_id"), c.strOrNull("generated_json"),
                    c.strOrNull("user_answer"), if (c.isNull(c.getColumnIndexOrThrow("correct"))) null else c.bool("correct"),
                    c.str("judge_mode"), c.long("time_spent_ms")))
            }
            out
        }
    }

    fun practiceSet(id: String): PracticeSet? {
        return s().rawQuery("SELECT * FROM practice_sets WHERE id = ?", arrayOf(id)).use { c ->
            if (!c.moveToFirst()) return null
            PracticeSet(c.str("id"), c.str("source"), c.int("count"), c.str("difficulty"), c.str("status"), c.long("created_at"))
        }
    }

    /** Save an answer only once and update stats/idempotent achievement in the same transaction. */
    fun answerPracticeItem(itemId: String, answer: String, correct: Boolean, judgeMode: String, ms: Long): Boolean = aiTransaction {
        // The update matches only while answered_at is still NULL, so a repeated or concurrent
        // submit for the same item changes 0 rows and the first answer is kept.
        val affected = s().update("practice_items", ContentValues().apply {
            put("user_answer", answer); put("correct", if (correct) 1 else 0)
            put("judge_mode", judgeMode); put("time_spent_ms", ms); put("answered_at", now())
        }, "id = ? AND answered_at IS NULL", arrayOf(itemId))
        // Returning before the stat bump means each item is counted in the practice stats at most
        // once.
        if (affected == 0) return@aiTransaction false
        bumpPracticeStat(correct)
        val setId = s().rawQuery("SELECT set_id FROM practice_items WHERE id = ?", arrayOf(itemId)).use { c -> if (c.moveToFirst()) c.getString(0) else null }
        if (setId != null) {
            // The unlock fires only when this answer leaves no unanswered items in the set,
            // meaning the set has just been completed.
            val pending = s().rawQuery("SELECT COUNT(*) FROM practice_items WHERE set_id = ? AND answered_at IS NULL", arrayOf(setId)).use { c -> if (c.moveToFirst()) c.getInt(0) else 0 }
            if (pending == 0) achievementUnlock("first_practice")
        }
        true
    }

    fun practiceHistory(limit: Int = 50): List<PracticeSet> {
        return s().rawQuery("SELECT * FROM practice_sets ORDER BY created_at DESC LIMIT $limit", null).use { c ->
            val out = mutableListOf<PracticeSet>()
            while (c.moveToNext()) out.add(PracticeSet(c.str("id"), c.str("source"), c.int("count"), c.str("difficulty"), c.str("status"), c.long("created_at")))
            out
        }
    }

    /** 随机从题库里取 N 道题（不依赖 AI）。 */
    fun randomQuestionsForPractice(subjectId: String = "", kpNames: List<String> = emptyList(),
                                   causes: List<String> = emptyList(), limit: Int = 3): List<Question> {
        val where = mutableListOf("q.deleted_at IS NULL", "q.stem_plain != ''")
        val args = mutableListOf<String>()
        if (subjectId.isNotBlank()) { where.add("q.subject_id = ?"); args.add(subjectId) }
        if (kpNames.isNotEmpty()) {
            where.add("q.id IN (SELECT qk.question_id FROM question_knowledge qk JOIN knowledge_points k ON k.id = qk.kp_id WHERE k.name IN (${kpNames.joinToString(",") { "?" }}))")
            args.addAll(kpNames)
        }
        if (causes.isNotEmpty()) {
            where.add("q.id IN (SELECT m.question_id FROM mistake_records m WHERE ${causes.joinToString(" OR ") { "m.cause LIKE ?" }})")
            causes.forEach { args.add("%$it%") }
        }
        // The limit is clamped to 1..50, so 0 returns up to 1 question and 100 returns up to 50.
        val sql = "SELECT q.* FROM questions q WHERE ${where.joinToString(" AND ")} ORDER BY RANDOM() LIMIT ${limit.coerceIn(1, 50)}"
        return s().rawQuery(sql, args.toTypedArray()).use { c ->
            val out = mutableListOf<Question>()
            while (c.moveToNext()) out.add(readQuestion(c))
            out
        }
    }
}
