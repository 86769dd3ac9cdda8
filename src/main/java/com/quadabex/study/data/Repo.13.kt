package com.quadabex.study.data

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import com.quadabex.study.review.KnowledgeReviewStore
import com.quadabex.study.util.Json
import com.quadabex.study.util.LogRing
import com.quadabex.study.util.SettingsStore
import com.quadabex.study.util.now
import kotlin.math.max

class Repo(private val settings: SettingsStore, private val reviewFocus: KnowledgeReviewStore) {

    private class ClassMeta(val id: String, val weight: Int, val mastery: Int, val intervalIdx: Int, val rightStreak: Int)

    /** 返回该题主分类：已有则直接返回；否则按 AI 标题或本地阈值归类，都不满足返 null。 */
    fun classifyQuestion(qid: String, title: String? = null): ErrorClass? {
        /**
         * An existing primary class is returned as is, and any given title is ignored.
         */
        primaryClassOf(qid)?.let { return it }
        val q = question(qid) ?: return null
        val kp = q.kpNames.firstOrNull().orEmpty()
        val cause = q.causeNames.firstOrNull().orEmpty()

        /**
         * The AI title is trimmed and cut to 40 characters. A blank title counts as absent.
         */
        val aiTitle = title?.trim()?.take(40)?.takeIf { it.isNotBlank() }
        val finalTitle: String
        val source: String
        if (aiTitle != null) {
            finalTitle = aiTitle; source = "ai"
        } else {
            // 阈值：kp×cause≥2 / cause≥3 / 重复错(本题错≥3) → 归入对应 kp,cause 类
            val local = run {
                for (c in q.causeNames.filter { it.isNotBlank() }) {
                    for (k in q.kpNames) {
                        // The checks run in order and the first match wins: a shared kp and cause
                        // pair, then the cause alone, then this question's own wrong total.
                        if (questionsWithKpAndCause(k, c).size >= 2) return@run buildClassTitle(k, c)
                    }
                }
                for (c in q.causeNames.filter { it.isNotBlank() }) {
                    val ids = questionsWithCause(c)
                    if (ids.size >= 3) return@run buildClassTitle(mostCommonKpOf(ids), c)
                }
                if (questionWrongTotal(qid) >= 3) return@run buildClassTitle(kp, cause)
                null
            } ?: return null  // 都不够 → 不归类
            finalTitle = local; source = "local"
        }
        /**
         * Classes are reused by title so the same title never creates a second row here.
         */
        val cls = findClassByTitle(finalTitle)
            ?: createClass(finalTitle, source, emptyList(), if (cause.isBlank()) emptyList() else listOf(cause))
        s().beginTransaction()
        try {
            linkPrimaryIfNone(qid, cls.id)
            s().setTransactionSuccessful()
        } finally {
            s().endTransaction()
        }
        return errorClass(cls.id)
    }

    /** 类间隔 = 卡间隔 ÷ (1 + (权重-1)×0.15)，至少 1 天。 */
    fun classIntervalDays(intensity: String, idx: Int, weight: Int): Int {
        // The index is clamped to 0..5 and the weight to 1..9. With a base of 10 days and weight
        // 5, the factor is 1.6 and 10 / 1.6 = 6.25 rounds to 6. At weight 9 the factor is 2.2.
        val base = intervalDays(intensity, idx.coerceIn(0, 5))
        val factor = 1.0 + (weight.coerceIn(1, 9) - 1) * 0.15
        return max(1, Math.round(base / factor).toInt())
    }

    /** 同步本次作答 → 更新所属类掌握与权重。返回更新后的类，或 null（无类）。 */
    fun gradeClassForQuestion(qid: String, correct: Boolean): ErrorClass? {
        val cls = primaryClassOf(qid) ?: return null
        val meta = classMeta(cls.id) ?: return null
        val now = now()
        val intensity = settings.getString("reviewIntensity", "standard")
        s().beginTransaction()
        try {
            if (correct) {
                val newMastery = (meta.mastery + 1).coerceAtMost(4)
                val newIdx = (meta.intervalIdx + 1).coerceAtMost(5)
                var newWeight = meta.weight
                val newStreak = meta.rightStreak + 1
                // Three correct answers in a row lower the weight by one (never below 1), and the
                // stored streak restarts at 0.
                if (newStreak >= 3) { newWeight = (newWeight - 1).coerceAtLeast(1); }
                // Due is computed with the already lowered weight, so a streak reset lengthens
                // this interval.
                val due = now + classIntervalDays(intensity, newIdx, newWeight) * 86_400_000L
                s().execSQL(
                    "UPDATE error_classes SET mastery=?, interval_idx=?, due_at=?, weight=?, right_streak=?, review_count=review_count+1, right_count=right_count+1, last_reviewed_at=?, updated_at=? WHERE id=?",
                    arrayOf(newMastery, newIdx, due, newWeight, if (newStreak >= 3) 0 else newStreak, now, now, cls.id))
            } else {
                // A wrong answer raises the weight (at most 9), resets mastery, index and streak,
                // and makes the class due in one day.
                val newWeight = (meta.weight + 1).coerceAtMost(9)
                val due = now + 86_400_000L
                s().execSQL(
                    "UPDATE error_classes SET mastery=0, interval_idx=0, due_at=?, weight=?, right_streak=0, review_count=review_count+1, wrong_count=wrong_count+1, last_reviewed_at=?, updated_at=? WHERE id=?",
                    arrayOf(due, newWeight, now, now, cls.id))
            }
            s().setTransactionSuccessful()
        } finally {
            s().endTransaction()
        }
        return errorClass(cls.id)
    }

    /**
     * 类内复现信号：同类下又出一次新错 → 抬优先级。
     * weight+=1，mastery≥4 降到 3，连对清零；due_at 至少推到一天后。
     */
    fun onNewMistakeInClass(classId: String): ErrorClass? {
        val cls = errorClass(classId) ?: return null
        val now = now()
        val newWeight = (cls.weight + 1).coerceAtMost(9)
        // Mastery 4 drops to 3, and lower values are kept.
        val newMastery = if (cls.mastery >= 4) 3 else cls.mastery
        // 取原到期时间与一天后两者中较晚者
        val realDue = maxOf(cls.dueAt, now + 86_400_000L)
        s().update("error_classes", ContentValues().apply {
            put("weight", newWeight); put("mastery", newMastery); put("due_at", realDue)
            put("right_streak", 0); put("updated_at", now)
        }, "id = ?", arrayOf(classId))
        return errorClass(classId)
    }

    /** 新错注册后调用：有类→抬权重；无类→先本地归类，若该类已有其他题则同样抬权重。 */
    private fun registerNewMistake(questionId: String) {
        val cls = primaryClassOf(questionId)
        // When a class already exists, it is boosted and classification is skipped.
        if (cls != null) { onNewMistakeInClass(cls.id); return }
        val classified = classifyQuestion(questionId) ?: return
        // 该类下已有其他题 → 视为类内复现
        val sameClass = runCatching {
            s().rawQuery("SELECT COUNT(*) FROM question_error_class WHERE class_id = ? AND question_id != ?", arrayOf(classified.id, questionId))
                .use { c -> if (c.moveToFirst()) c.getInt(0) else 0 }
        }.getOrDefault(0)
        if (sameClass > 0) onNewMistakeInClass(classified.id)
    }

    /**
     * 本地重聚（不调 AI）：从全量题的 kp+cause 重算簇。
     * 阈值：同 kp×cause≥2 成簇；同 cause 跨题≥3 成簇；仍无主分类且本题错≥3 的题单独成簇。
     * 按 title 去重，已有簇直接复用并补主分类空位。返回新簇数。
     */
    fun localRecluster(): Int {
        val t0 = System.currentTimeMillis()
        val rows = s().rawQuery(
            "SELECT q.id, (SELECT group_concat(k.name, '\u001f') FROM question_knowledge qk JOIN knowledge_points k ON k.id = qk.kp_id WHERE qk.question_id = q.id) AS kps, " +
                "(SELECT mr.cause_tags_json FROM mistake_records mr WHERE mr.question_id = q.id ORDER BY mr.wrong_at DESC LIMIT 1) AS causes, " +
            "(SELECT COALESCE(SUM(m.count_adj),0) FROM mistake_records m WHERE m.question_id = q.id) AS wrong " +
            "FROM questions q WHERE q.deleted_at IS NULL", null
        ).use { c -> buildList { while (c.moveToNext()) add(ClusterRow(c.getString(0), splitJoinedRaw(c.getString(1)), Json.strArray(c.getString(2) ?: ""), c.getInt(3))) } }
        var created = 0
        fun ensureClass(title: String, causes: List<String>): ErrorClass {
            findClassByTitle(title)?.let { return it }
            // Only newly created classes are counted in the return value.
            created++
            return createClass(title, source = "local", causes = causes)
        }
        // 阈值1：同 kp×cause≥2
        val kpCause = LinkedHashMap<String, MutableList<String>>()
        rows.forEach { r ->
            val causes = r.causes.filter { it.isNotBlank() }
            if (causes.isNotEmpty()) {
                r.kps.forEach { kp -> causes.forEach { cz -> kpCause.getOrPut("$kp\u001f$cz") { mutableListOf() }.add(r.qid) } }
            }
        }
        kpCause.forEach { (key, ids) ->
            val distinct = ids.distinct()
            if (distinct.size >= 2) {
                val sep = key.indexOf('\u001f')
                val kp = key.substring(0, sep)
                val cz = key.substring(sep + 1)
                val cls = ensureClass(buildClassTitle(kp, cz), listOf(cz))
                distinct.forEach { linkPrimaryIfNone(it, cls.id) }
            }
        }
        // 阈值2：同 cause 跨题≥3
        val byCause = LinkedHashMap<String, MutableList<String>>()
        rows.forEach { r -> r.causes.filter { it.isNotBlank() }.forEach { cz -> byCause.getOrPut(cz) { mutableListOf() }.add(r.qid) } }
        byCause.forEach { (cause, ids) ->
            val qs = ids.distinct()
            if (qs.size >= 3) {
                val qidSet = qs.toSet()
                val kpCount = HashMap<String, Int>()
                rows.filter { it.qid in qidSet }.forEach { r -> r.kps.forEach { kp -> kpCount[kp] = (kpCount[kp] ?: 0) + 1 } }
                // Ties between knowledge points resolve by HashMap order. No knowledge points
                // gives an empty topKp.
                val topKp = kpCount.entries.maxByOrNull { it.value }?.key.orEmpty()
                val cls = ensureClass(buildClassTitle(topKp, cause), listOf(cause))
                qs.forEach { linkPrimaryIfNone(it, cls.id) }
            }
        }
        // 阈值3：仍无主分类的重复错单题（本题错≥3）→ 自成簇
        rows.filter { it.wrong >= 3 }.forEach { r ->
            if (!hasPrimaryClass(r.qid)) {
                val cls = ensureClass(buildClassTitle(r.kps.firstOrNull().orEmpty(), r.causes.firstOrNull().orEmpty()), r.causes.take(1))
                linkPrimaryIfNone(r.qid, cls.id)
            }
        }
        LogRing.i("Perf", "M19 localRecluster new=$created ${System.currentTimeMillis() - t0}ms")
        return created
    }

    // ===== 4. 复习队列 =====

    /** 类优先级 = 逾期天数（不小于 0）× 权重。 */
    private fun classPriority(cls: ErrorClass, at: Long): Double =
        max(0.0, (at - cls.dueAt) / 86_400_000.0) * cls.weight

    /** 预算内复习队列，由 reviewFocus 的计划生成；maxPerClass 未使用。 */
    fun reviewQueue(budgetMinutes: Int, maxPerClass: Int, avgSecondsPerQuestion: Int, includeFuture: Boolean = false, selfPaced: Boolean = false): List<ReviewQueueItem> {
        // 委托 reviewFocus 出计划，队列=其中仍存在的题
        return reviewFocus.plan(budgetMinutes, avgSecondsPerQuestion, includeFuture, selfPaced)
            .mapNotNull { p -> question(p.questionId)?.let { ReviewQueueItem(it, p.clusterId, p.title, p.priority) } }
    }

    /**
     * The count is the size of the full built queue.
     */
    fun reviewQueueCount(budgetMinutes: Int, avgSecondsPerQuestion: Int): Int =
        reviewQueue(budgetMinutes, settings.getMaxPerClassPerDay(), avgSecondsPerQuestion).size

    // ===== 6. 成就 =====

    /** 幂等解锁，返回全部已解锁的成就id。 */
    fun evaluateAchievements(): Set<String> {
        val regs = countQuestions()
        // The thresholds are cumulative, so 50 questions unlock the 1, 10 and 50 achievements.
        if (regs >= 1) achievementUnlock("first_question")
        if (regs >= 10) achievementUnlock("question_10")
        if (regs >= 50) achievementUnlock("question_50")
        if (regs >= 100) achievementUnlock("question_100")
        val streak = settings.getInt("studyStreak", 0)
        if (streak >= 3) achievementUnlock("streak_3")
        if (streak >= 7) achievementUnlock("streak_7")
        if (streak >= 30) achievementUnlock("streak_30")
        // Only cards of non-deleted questions at mastery 4 are counted.
        val mastered = s().rawQuery(
            "SELECT COUNT(*) FROM review_cards r JOIN questions q ON q.id = r.question_id WHERE q.deleted_at IS NULL AND r.mastery = 4", null
        ).use { c -> if (c.moveToFirst()) c.getInt(0) else 0 }
        if (mastered >= 10) achievementUnlock("mastered_10")
        // 练习：有练习集即解锁
        val practiceSets = s().rawQuery("SELECT COUNT(*) FROM practice_sets", null).use { c -> if (c.moveToFirst()) c.getInt(0) else 0 }
        if (practiceSets >= 1) achievementUnlock("first_practice")
        return achievements()
    }

    private fun checkAchievements(): Set<String> = evaluateAchievements()

    fun achievementUnlock(id: String) {
        // CONFLICT_IGNORE keeps the first unlocked_at, so repeated calls change nothing.
        s().insertWithOnConflict("achievements", null,
            ContentValues().apply { put("id", id); put("unlocked_at", now()) }, SQLiteDatabase.CONFLICT_IGNORE)
    }

    fun achievements(): Set<String> =
        s().rawQuery("SELECT id FROM achievements", null).use { c -> buildSet { while (c.moveToNext()) add(c.getString(0)) } }
}
