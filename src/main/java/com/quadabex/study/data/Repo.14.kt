package com.quadabex.study.data

import com.quadabex.study.companion.PersonaStore
import com.quadabex.study.review.KnowledgeReviewStore
import com.quadabex.study.semantic.ClusterStore
import com.quadabex.study.util.SettingsStore

class Repo(
    val db: AppDatabase,
    val settings: SettingsStore? = null,
    val clusters: ClusterStore? = null,
    val reviewFocus: KnowledgeReviewStore? = null,
    val personas: PersonaStore? = null,
) {

    /**
     * Volatile makes the latest count visible across threads. Outside code can only read it or
     * reset it.
     */
    @Volatile
    var perfQueryCount: Int = 0
        private set

    fun resetPerfQueryCount() {
        perfQueryCount = 0
    }

    /**
     * Checks only CJK Extension A (0x3400–0x4DBF) and the main CJK Unified Ideographs block
     * (0x4E00–0x9FFF). A Char is one UTF-16 unit, so ideographs outside the BMP never match.
     */
    private fun isCjk(ch: Char): Boolean = (ch.code in 0x3400..0x4DBF) || (ch.code in 0x4E00..0x9FFF)

    /** 图片压缩：当前不做任何处理 */
    fun compressImages() {}

    data class SavedImage(
        val variant: String,
        val path: String,
        val width: Int = 0,
        val height: Int = 0,
        val bytes: Long = 0,
        val qualityJson: String = "",
        val figureIndex: Int? = null,
    )
    private class DailyDraft(
        var added: Int = 0,
        var reviewed: Int = 0,
        var correct: Int = 0,
        var practice: Int = 0,
        var masterySum: Int = 0,
        var minutes: Int = 0,
    )
    private data class ClusterRow(val qid: String, val kps: List<String>, val causes: List<String>, val wrong: Int)
    private class ClassMeta(val id: String, val weight: Int, val mastery: Int, val intervalIdx: Int, val rightStreak: Int)

    /** 成就解锁时间：id -> unlocked_at */
    fun achievementTimes(): Map<String, Long> {
        val sql = "SELECT id, unlocked_at FROM achievements"
        /**
         * If an id repeats, the later row's time replaces the earlier one.
         */
        return s().rawQuery(sql, null).use { c -> buildMap { while (c.moveToNext()) put(c.getString(0), c.getLong(1)) } }
    }

    /** 全部复习总次数（跨日，按 daily_stats 累加） */
    fun totalReviewCount(): Int {
        // COALESCE turns the NULL sum of an empty daily_stats table into 0.
        val sql = "SELECT COALESCE(SUM(reviewed),0) FROM daily_stats"
        return s().rawQuery(sql, null).use { c -> if (c.moveToFirst()) c.getInt(0) else 0 }
    }

    var invalidateAi: ((String, String) -> Unit)? = null

    var messageObserver: ((String, String, String, String, Long) -> Unit)? = null

    // 陪伴聊天内容的编码/解码，由外部注入实现；默认原样返回。
    var encodeCompanionChat: (String) -> String = { it }
    var decodeChat: (String) -> String = { it }
}
