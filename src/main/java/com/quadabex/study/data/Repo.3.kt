package com.quadabex.study.data

import android.database.Cursor
import com.quadabex.study.util.Json
import com.quadabex.study.util.LogRing
import com.quadabex.study.util.SettingsStore

// FTS 中文检索：questions_fts(seg) 存放逐字空格分隔后的文本，docid = questions 的 rowid。
// 失败安全：所有 FTS 路径都先判 ftsAvailable，任何异常都吞掉，不阻塞启动/保存。
class Repo {
    // FTS5 可用性判定缓存（null=未判定，避免重复探测）
    @Volatile private var ftsUsable: Boolean? = null
    // 进程内启动补建（ensureSearchIndex）本轮是否已做过，避免每次都 COUNT(*)
    @Volatile private var ftsChecked = false
    @Volatile private var perfQueryCount = 0
    private val settings: SettingsStore
    // 列表查询的 SELECT 列清单（readQuestionJoined 按列名读取）
    private val listColumns: String

    /** 将文本做 CJK 逐字空格分隔的 FTS 分词（英文/数字保持整词，标点与空白分词）。
     *  汉字两侧都加空格，英文词之间用单空格——这样既让汉字逐字可前缀检索，英文也按词。 */
    private fun ftsSegment(text: String): String {
        val sb = StringBuilder(text.length + text.length / 2)
        var lastWasCjk = false
        for (ch in text) {
            when {
                isCjk(ch) -> {
                    // 汉字：两侧各一个空格，逐字成 token
                    if (sb.isNotEmpty() && sb.last() != ' ') sb.append(' ')
                    sb.append(ch).append(' ')
                    lastWasCjk = true
                }
                ch.isLetterOrDigit() -> {
                    // 英文/数字：拼成整词；紧跟在汉字后时先补分隔空格
                    if (lastWasCjk && sb.isNotEmpty() && sb.last() != ' ') sb.append(' ')
                    sb.append(ch)
                    lastWasCjk = false
                }
                else -> {
                    // 标点/空白：分词边界
                    if (sb.isNotEmpty() && sb.last() != ' ') sb.append(' ')
                    lastWasCjk = false
                }
            }
        }
        return sb.toString().trim()
    }

    /** 把用户关键词转成一个 FTS MATCH 查询串。
     *  策略：若是单段纯 ASCII 词则用前缀 `word*`；否则用短语查询 `"seg..."`。
     *  返回 null 表示关键词无可用字符。 */
    private fun ftsKeywordQuery(kw: String): String? {
        // 只保留汉字/字母/数字（空白与标点丢弃）
        val clean = kw.filter { isCjk(it) || it.isLetterOrDigit() }
        if (clean.isBlank()) return null
        val seg = ftsSegment(clean)
        val tokens = seg.split(*charArrayOf()).filter { it.isNotBlank() }
        if (tokens.isEmpty()) return null
        // 单段纯 ASCII 词 → 前缀匹配：`word*`
        if (tokens.size == 1 && tokens[0].all { it.code < 128 }) {
            return tokens[0] + "*"
        }
        // 其余（含汉字）→ 短语：连续相邻 token
        return "\"" + tokens.joinToString(" ") + "\""
    }

    /** 判定 questions_fts 是否可查询（一次性探测，结果缓存）。任何异常都判为不可用。 */
    private fun ftsAvailable(): Boolean {
        ftsUsable?.let { return it }
        val ok = runCatching {
            s().rawQuery("SELECT COUNT(*) FROM questions_fts", null).use { it.moveToFirst() }
            true
        }.getOrDefault(false)
        ftsUsable = ok
        return ok
    }

    /** 写入一行的 FTS 索引（含汉字逐字拆分）。
     *  FTS 不可用时直接 no-op；任何异常吞掉，绝不影响主流程。 */
    private fun indexSearchRow(questionId: String, stemPlain: String) {
        if (!ftsAvailable()) return
        runCatching {
            val rowid = s().rawQuery("SELECT rowid FROM questions WHERE id = ?", arrayOf(questionId))
                .use { c -> if (c.moveToFirst()) c.getLong(0) else null } ?: return@runCatching
            // 先删后插，保证同一 rowid 只有一条
            s().execSQL("DELETE FROM questions_fts WHERE docid = ?", arrayOf<Any>(rowid))
            s().execSQL("INSERT INTO questions_fts(docid, seg) VALUES (?, ?)",
                arrayOf<Any>(rowid, ftsSegment(stemPlain)))
        }
    }

    /** 全量重建 FTS 索引：用 stem_plain 逐行重写，返回写入行数。 */
    fun rebuildSearchIndex(): Int {
        if (!ftsAvailable()) return 0
        val t0 = System.currentTimeMillis()
        var n = 0
        runCatching {
            s().execSQL("DELETE FROM questions_fts")
            s().compileStatement("INSERT INTO questions_fts(docid, seg) VALUES (?, ?)").use { stmt ->
                s().rawQuery("SELECT rowid, stem_plain FROM questions", null).use { c ->
                    while (c.moveToNext()) {
                        val rowid = c.getLong(0)
                        stmt.clearBindings()
                        stmt.bindLong(1, rowid)
                        stmt.bindString(2, ftsSegment(c.getString(1) ?: ""))
                        stmt.executeInsert()
                        n++
                    }
                }
            }
        }
        ftsChecked = true
        LogRing.i("Perf", "fts rebuild rows=${n} ${System.currentTimeMillis() - t0}")
        return n
    }

    /** 启动期补建：questions 与 questions_fts 行数对不上才重建。进程内只检查一次。 */
    fun ensureSearchIndex() {
        if (ftsChecked) return
        ftsChecked = true
        if (!ftsAvailable()) return
        val qn = runCatching {
            s().rawQuery("SELECT COUNT(*) FROM questions", null).use { if (it.moveToFirst()) it.getInt(0) else 0 }
        }.getOrDefault(0)
        val fn = runCatching {
            s().rawQuery("SELECT COUNT(*) FROM questions_fts", null).use { if (it.moveToFirst()) it.getInt(0) else 0 }
        }.getOrDefault(0)
        // 行数对不上 → 补建
        if (qn != fn) rebuildSearchIndex()
    }

    /**
     * 启动预热：提前打开 DB、预载配置、补知识点 stage、FTS 补建与首次本地重聚类。
     *   失败只记录日志，不向外抛。
     */
    fun warmUp() {
        val t0 = System.currentTimeMillis()
        runCatching {
            // 1) 触发 DB 打开
            s()
            // 2) 预载应用配置
            settings.preload()
            // 3) backfill + FTS 补建 + 本地重聚类
            backfillKpStage()
            ensureSearchIndex()
            maybeLocalRecluster()
            LogRing.i("Perf", "warmup db+settings+fts ${System.currentTimeMillis() - t0}")
        }.onFailure { e -> LogRing.w("Perf", "warmup failed ${e.javaClass.simpleName}: ${e.message}") }
    }

    /** 知识点 stage 为空时跟随所属 subject 补上（幂等）；失败吞掉。 */
    private fun backfillKpStage() {
        runCatching {
            s().execSQL(
                "UPDATE knowledge_points SET stage = (SELECT s.stage FROM subjects s WHERE s.id = knowledge_points.subject_id) WHERE stage IS NULL OR stage = ''"
            )
        }
    }

    /** 首用自动本地重聚类：error_classes 为空时重聚一次；之后记下 flag 不再检查。 */
    private fun maybeLocalRecluster() {
        if (settings.getBool("errorClassReclusterDone", false)) return
        val empty = runCatching {
            s().rawQuery("SELECT COUNT(*) FROM error_classes", null)
                .use { c -> if (c.moveToFirst()) c.getInt(0) == 0 else true }
        }.getOrDefault(true)
        if (empty) {
            val n = localRecluster()
            LogRing.i("Perf", "M19 first recluster new=$n")
        }
        settings.putBool("errorClassReclusterDone", true)
    }

    /** 把联表查询的一行按列名读成富 Question。 */
    private fun readQuestionJoined(c: Cursor): Question {
        val id = c.str(""); val stem = c.str("stem"); val plain = c.str("stem_plain")
        val options = c.str("options_json")
        val fig = c.int("figure_count"); val subjectId = c.str("subject_id")
        val subjectName = c.strOrNull("subject_name") ?: ""
        val sourceType = c.str("source_type"); val difficulty = c.longOrNull("difficulty")?.toInt()
        val needsReview = c.bool("needs_review")
        val answerState = c.str("answer_state")
        val fingerprint = c.str("fingerprint"); val origin = c.strOrNull("origin_practice_set_id")
        val note = c.str("note")
        val myAnswer = c.str("my_answer"); val correctAnswer = c.str("correct_answer")
        val deletedAt = c.longOrNull("deleted_at")
        val createdAt = c.long("created_at"); val updatedAt = c.long("updated_at")
        // 聚合列
        val kpNames = splitJoined(c.strOrNull("")); val tagNames = splitJoined(c.strOrNull("tags_v"))
        val causes = Json.strArray(c.strOrNull("causes_v") ?: "")
        val wrongCount = c.int("wrong_v")
        val mastery = c.int("mastery_v")
        val nextReviewAt = c.long("")
        val thumb = c.strOrNull("thumb_v")
        val hasMeta = c.int("") > 0
        return Question(
            id, stem, plain, options, fig, subjectId, subjectName, sourceType, difficulty,
            needsReview, answerState, fingerprint, origin, note, myAnswer, correctAnswer,
            deletedAt, createdAt, updatedAt, kpNames, tagNames, causes,
            wrongCount, mastery, nextReviewAt, thumb, hasMeta)
    }

    /** null/空白返空表；否则切分拼接列并去掉空白项。 */
    private fun splitJoined(raw: String?): List<String> =
        if (raw.isNullOrBlank()) emptyList() else raw.split(*charArrayOf()).filter { it.isNotBlank() }

    /** ORDER BY 段（不带关键字）。SQL 注入安全——全是预设字面量。 */
    private fun listOrder(sort: SortMode): String = when (sort) {
        SortMode.RECENT -> "q.created_at DESC"
        SortMode.WRONG_COUNT ->
            "(SELECT COALESCE(SUM(count_adj),0) FROM mistake_records m WHERE m.question_id=q.id) DESC"
        SortMode.LOW_MASTERY ->
            "COALESCE(r.mastery,0) ASC"
        SortMode.DUE_SOON ->
            ""
        SortMode.RANDOM -> "RANDOM()"
    }

    /** 按 filter + sort 取一页题目（LIMIT/OFFSET 下沉到 SQLite）。 */
    private fun queryQuestionList(
        filter: QFilter, sort: SortMode, limit: Int, offset: Int, includeDeleted: Boolean,
        useFts: Boolean
    ): List<Question> {
        val (where, binds) = buildWhere(filter, includeDeleted, useFts)
        perfQueryCount++
        val orderBy = listOrder(sort) // SQL 注入安全——listOrder 是闭合 enum 映射固定串
        val sql = "SELECT $listColumns FROM questions q LEFT JOIN subjects s ON s.id = q.subject_id " +
            "LEFT JOIN review_cards r ON r.question_id = q.id " +
            "$where ORDER BY $orderBy LIMIT ? OFFSET ?"
        return s().rawQuery(sql, binds + arrayOf(limit.toString(), offset.toString()))
            .use { c -> buildList { while (c.moveToNext()) add(readQuestionJoined(c)) } }
    }

}
