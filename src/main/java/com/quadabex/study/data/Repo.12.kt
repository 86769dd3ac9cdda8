package com.quadabex.study.data

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import com.quadabex.study.util.Fingerprint
import com.quadabex.study.util.Json
import com.quadabex.study.util.now
import com.quadabex.study.util.uuid

/** 数据仓库：SQLite 读写。 */
class Repo {

    @Volatile
    private var perfQueryCount = 0

    // 列表查询用的列（q. 为 questions，s. 为 subjects，r. 为 review_cards）。
    private val listColumns: String

    // 错因类查询用的列（c. 为 error_classes）。
    private val classColumns: String

    // ===================== 错因分类：查询与关联 =====================

    fun errorClasses(includeResolved: Boolean = false): List<ErrorClass> {
        // Resolved classes are left out unless includeResolved is set.
        val where = if (includeResolved) "" else " WHERE c.status != 'resolved'"
        // 排序：active 在前(状态序0) → ignored 次之 → resolved 垫底；同组内到期优先、权重高优先
        return s().rawQuery("SELECT $classColumns FROM error_classes c$where " +
            "ORDER BY CASE c.status WHEN 'active' THEN 0 WHEN 'ignored' THEN 1 ELSE 2 END, " +
            "c.due_at ASC, c.weight DESC", null).use { c -> buildList { while (c.moveToNext()) add(readErrorClass(c)) } }
    }

    fun errorClass(id: String): ErrorClass? = s().rawQuery(
        "SELECT $classColumns FROM error_classes c WHERE c.id = ?", arrayOf(id)
    ).use { c -> if (c.moveToFirst()) readErrorClass(c) else null }

    /** 某题归属的全部错因类（按主类在前）。 */
    fun classesOfQuestion(qid: String): List<ErrorClass> = s().rawQuery(
        "SELECT $classColumns FROM error_classes c " +
            "JOIN question_error_class qec ON qec.class_id = c.id " +
            "WHERE qec.question_id = ? ORDER BY qec.is_primary DESC, c.title", arrayOf(qid)
    ).use { c -> buildList { while (c.moveToNext()) add(readErrorClass(c)) } }

    /** 某错因类下的全部题目（任何关联都算，不限主类）。按到期时间、掌握度升序。 */
    fun questionsOfClass(classId: String, limit: Int = 200): List<Question> {
        perfQueryCount++
        val sql = "SELECT $listColumns FROM questions q " +
            "JOIN question_error_class qec ON qec.question_id = q.id " +
            "LEFT JOIN subjects s ON s.id = q.subject_id " +
            "LEFT JOIN review_cards r ON r.question_id = q.id " +
            "WHERE qec.class_id = ? AND q.deleted_at IS NULL " +
            "ORDER BY COALESCE(r.due_at,0) ASC, COALESCE(r.mastery,0) ASC LIMIT ${limit.coerceIn(1, 500)}"
        return s().rawQuery(sql, arrayOf(classId)).use { c -> buildList { while (c.moveToNext()) add(readQuestionJoined(c)) } }
    }

    /** 某错因类下“主归属”在这里的题目（迁到别类后自然不再出现，不会重复）。 */
    private fun primaryQuestionsOfClass(classId: String, limit: Int = 200): List<Question> {
        perfQueryCount++
        val sql = "SELECT $listColumns FROM questions q " +
            "JOIN question_error_class qec ON qec.question_id = q.id AND qec.is_primary = 1 " +
            "LEFT JOIN subjects s ON s.id = q.subject_id " +
            "LEFT JOIN review_cards r ON r.question_id = q.id " +
            "WHERE qec.class_id = ? AND q.deleted_at IS NULL " +
            "ORDER BY COALESCE(r.due_at,0) ASC, COALESCE(r.mastery,0) ASC LIMIT ${limit.coerceIn(1, 500)}"
        return s().rawQuery(sql, arrayOf(classId)).use { c -> buildList { while (c.moveToNext()) add(readQuestionJoined(c)) } }
    }

    /** 某题当前的主错因类（无则 null）。 */
    private fun primaryClassOf(qid: String): ErrorClass? = s().rawQuery(
        "SELECT $classColumns FROM error_classes c " +
            "JOIN question_error_class qec ON qec.class_id = c.id " +
            "WHERE qec.question_id = ? AND qec.is_primary = 1 LIMIT 1", arrayOf(qid)
    ).use { c -> if (c.moveToFirst()) readErrorClass(c) else null }

    /** 某题是否已有主错因类。 */
    private fun hasPrimaryClass(qid: String): Boolean = s().rawQuery(
        "SELECT 1 FROM question_error_class WHERE question_id = ? AND is_primary = 1 LIMIT 1", arrayOf(qid)
    ).use { c -> c.moveToFirst() }

    /**
     * Splits on the unit separator U+001F and drops blank pieces; null or blank input gives an
     * empty list.
     */
    private fun splitJoinedRaw(raw: String?): List<String> = if (raw.isNullOrBlank()) emptyList() else raw.split('\u001F').filter { it.isNotBlank() }

    /** 粗略判断两个错因名是不是近义词：字符二元组 Jaccard 相似度。用于按标题查找已有类。 */
    private fun titleSimilarity(a: String, b: String): Double {
        // Strings of two characters or fewer become one gram, so short titles match only when
        // equal as a whole.
        fun grams(s: String): Set<String> { val n = s.length; return if (n <= 2) setOf(s) else (0..n - 2).map { s.substring(it, it + 2) }.toSet() }
        val na = Fingerprint.normalize(a); val nb = Fingerprint.normalize(b)
        if (na.isEmpty() || nb.isEmpty()) return 0.0
        if (na == nb) return 1.0
        val ga = grams(na); val gb = grams(nb)
        if (ga.isEmpty() || gb.isEmpty()) return 0.0
        val inter = ga.count { it in gb }
        // Jaccard over character bigrams: for normalized "abcd" {ab,bc,cd} and "abce" {ab,bc,ce},
        // the overlap is 2 and the union is 3+3-2=4, giving 0.5.
        return inter.toDouble() / (ga.size + gb.size - inter)
    }

    // 标题归一化后相同，或相似度不低于 0.8，即视为同一类（含已解决的类）。
    private fun findClassByTitle(title: String): ErrorClass? {
        val norm = Fingerprint.normalize(title)
        // Includes resolved classes, and the first match wins in the errorClasses order: active,
        // then ignored, then resolved, each by earliest due date and highest weight.
        return errorClasses(true).firstOrNull { Fingerprint.normalize(it.title) == norm || titleSimilarity(it.title, title) >= 0.8 }
    }

    private fun buildClassTitle(kp: String, cause: String): String {
        val k = kp.trim().ifBlank { "综合" }
        val c = cause.trim().ifBlank { "同类易错" }
        // Capped at 40 characters, the same cap createClass applies to stored titles.
        return "$k：$c".take(40)
    }

    /** 直接新建一个错因类。 */
    private fun createClass(title: String, source: String, kpIds: List<String> = emptyList(), causes: List<String> = emptyList()): ErrorClass {
        val id = uuid(); val now = now()
        s().insertOrThrow("error_classes", null, ContentValues().apply {
            put("id", id); put("title", title.take(40)); put("source", source)
            put("kp_ids_json", Json.arrayToString(kpIds)); put("cause_tags_json", Json.arrayToString(causes))
            put("weight", 1); put("mastery", 0); put("interval_idx", 0)
            put("due_at", now); put("status", "active"); put("review_count", 0)
            put("right_count", 0); put("wrong_count", 0); put("right_streak", 0)
            put("created_at", now); put("updated_at", now)
        })
        // Re-read so the returned object carries the stored defaults; the !! throws if the row
        // cannot be read back.
        return errorClass(id)!!
    }

    private fun touchClass(classId: String) {
        s().update("error_classes", ContentValues().apply { put("updated_at", now()) }, "id = ?", arrayOf(classId))
    }

    /**
     * Clears every primary flag of the question before setting one, so a question never has more
     * than one primary class. If no link row exists for classId, the second update matches nothing
     * and the question is left with no primary.
     */
    private fun setPrimaryLink(questionId: String, classId: String) {
        s().update("question_error_class", ContentValues().apply { put("is_primary", 0) }, "question_id = ?", arrayOf(questionId))
        s().update("question_error_class", ContentValues().apply { put("is_primary", 1) }, "question_id = ? AND class_id = ?", arrayOf(questionId, classId))
    }

    private fun linkPrimaryIfNone(questionId: String, classId: String) {
        s().insertWithOnConflict("question_error_class", null, ContentValues().apply {
            put("question_id", questionId); put("class_id", classId); put("is_primary", 0); put("added_at", now())
        }, SQLiteDatabase.CONFLICT_IGNORE)
        // Promotes only when the question has no primary yet, so an existing primary is kept.
        if (!hasPrimaryClass(questionId)) setPrimaryLink(questionId, classId)
        touchClass(classId)
    }

    /** 把一道题归入错因类；primary 为真或该题尚无主类时，设为主类。 */
    fun addQuestionToClass(qid: String, classId: String, primary: Boolean = false) {
        // An unknown class id returns silently and creates no link.
        if (errorClass(classId) == null) return
        s().beginTransaction()
        try {
            // Inserted with is_primary 0 and CONFLICT_IGNORE so an existing link keeps its current
            // flag; promotion is decided only by the next line.
            s().insertWithOnConflict("question_error_class", null, ContentValues().apply {
                put("question_id", qid); put("class_id", classId); put("is_primary", 0); put("added_at", now())
            }, SQLiteDatabase.CONFLICT_IGNORE)
            if (primary || !hasPrimaryClass(qid)) setPrimaryLink(qid, classId)
            touchClass(classId)
            s().setTransactionSuccessful()
        } finally { s().endTransaction() }
    }

    /** 把题从错因类中移除；若移除的是主类，则把最早加入的剩余关联设为主类。 */
    fun removeQuestionFromClass(qid: String, classId: String) {
        // Read before the transaction deletes the row; after the delete the flag can no longer be
        // known.
        val wasPrimary = s().rawQuery("SELECT is_primary FROM question_error_class WHERE question_id = ? AND class_id = ?", arrayOf(qid, classId))
            .use { c -> c.moveToFirst() && c.getInt(0) == 1 }
        s().beginTransaction()
        try {
            s().delete("question_error_class", "question_id = ? AND class_id = ?", arrayOf(qid, classId))
            if (wasPrimary) {
                // The remaining link with the smallest added_at becomes primary; if none remain,
                // the question simply has no primary class.
                val newPrimary = s().rawQuery("SELECT class_id FROM question_error_class WHERE question_id = ? ORDER BY added_at ASC LIMIT 1", arrayOf(qid))
                    .use { c -> if (c.moveToFirst()) c.getString(0) else null }
                if (newPrimary != null) setPrimaryLink(qid, newPrimary)
            }
            touchClass(classId)
            s().setTransactionSuccessful()
        } finally { s().endTransaction() }
    }

    /** 改状态：只接受 active / ignored / resolved，其它值忽略。 */
    fun setClassStatus(classId: String, status: String) {
        // Any other value is ignored without an error, and updated_at is not touched.
        if (status !in listOf("active", "resolved", "ignored")) return
        s().update("error_classes", ContentValues().apply { put("status", status); put("updated_at", now()) }, "id = ?", arrayOf(classId))
    }

    /** 某错因（知识点+原因维度）下的所有题 id。 */
    private fun questionsWithKpAndCause(kp: String, cause: String): List<String> =
        s().rawQuery(
            "SELECT DISTINCT q.id FROM questions q " +
            "JOIN question_knowledge qk ON qk.question_id = q.id " +
            "JOIN knowledge_points k ON k.id = qk.kp_id " +
            "WHERE q.deleted_at IS NULL AND k.name = ? " +
            "AND q.id IN (SELECT question_id FROM mistake_records WHERE cause_tags_json LIKE ?)",
            arrayOf(kp, "%$cause%")
        ).use { c -> buildList { while (c.moveToNext()) add(c.getString(0)) } }

    /** 按错因维度取全部题 id（不限知识点）。 */
    private fun questionsWithCause(cause: String): List<String> =
        s().rawQuery(
            "SELECT DISTINCT q.id FROM questions q " +
            "WHERE q.deleted_at IS NULL AND q.id IN (SELECT question_id FROM mistake_records WHERE cause_tags_json LIKE ?)",
            arrayOf("%$cause%")
        ).use { c -> buildList { while (c.moveToNext()) add(c.getString(0)) } }

    /** 题集中最常见的知识点。 */
    private fun mostCommonKpOf(questionIds: Collection<String>): String {
        // Returns early because an empty set would build an invalid "IN ()".
        if (questionIds.isEmpty()) return ""
        // One placeholder per id, bound in the same order as toTypedArray.
        val ph = questionIds.joinToString(",") { "?" }
        return s().rawQuery("SELECT k.name, COUNT(*) AS c FROM question_knowledge qk " +
            "JOIN knowledge_points k ON k.id = qk.kp_id WHERE qk.question_id IN ($ph) " +
            "GROUP BY k.name ORDER BY c DESC LIMIT 1", questionIds.toTypedArray())
            .use { c -> if (c.moveToFirst()) c.getString(0) else "" }
    }

    /**
     * Sums count_adj over all records; a question with no records gives 0.
     */
    private fun questionWrongTotal(qid: String): Int =
        s().rawQuery("SELECT COALESCE(SUM(count_adj),0) FROM mistake_records WHERE question_id = ?", arrayOf(qid))
            .use { c -> if (c.moveToFirst()) c.getInt(0) else 0 }

}
