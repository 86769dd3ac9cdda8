package com.quadabex.study.data

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.quadabex.study.companion.PersonaStore
import com.quadabex.study.diagram.DiagramSpec
import com.quadabex.study.review.KnowledgeReviewStore
import com.quadabex.study.review.ReviewSchedule
import com.quadabex.study.review.StudyCitation
import com.quadabex.study.semantic.ClusterStore
import com.quadabex.study.util.Dates
import com.quadabex.study.util.Fingerprint
import com.quadabex.study.util.Json
import com.quadabex.study.util.LogRing
import com.quadabex.study.util.SettingsStore
import com.quadabex.study.util.now
import com.quadabex.study.util.uuid
import java.io.File
import java.io.IOException
import java.text.Normalizer
import java.util.Locale
import kotlin.math.max
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * 仓库层：输入侧 CRUD + 题库查询。
 * 不把 SQLite Cursor 泄出本类（列名用 str/int 帮助函数取）。
 */
class Repo(val db: AppDatabase, val settings: SettingsStore, private val filesDir: File) {
  // FTS5 可用性判定缓存（null=未判定，避免重复探测）；进程内启动补建（ensureSearchIndex）本轮是否已做过
  @Volatile private var ftsChecked = false
  /**
   * Stays null until ftsAvailable first probes questions_fts. After that the cached answer, true
   * or false, is reused for the life of this Repo and never probed again.
   */
  @Volatile private var ftsUsable: Boolean? = null
  /**
   * Every query in the class goes through this accessor, so the handle from db.db() is fetched on
   * each call rather than kept in a field.
   */
  private fun s() = db.db()
  /**
   * ClusterStore over the same database; updateQuestion, softDelete and hardDelete call its detach
   * with a question id.
   */
  val clusters = ClusterStore(db)
  /**
   * Review planning, grading, mastery, due counts and session snapshots are delegated to this
   * store. grade, markMastered, confirmUnderstood, startReviewSession, prepareReviewSession,
   * recordReviewItem and reviewQueue all call into it.
   */
  val reviewFocus = KnowledgeReviewStore(db, settings)
  /**
   * Receives this Repo during construction; companionSession uses its active() id as the default
   * persona.
   */
  val personas = PersonaStore(this)
  /**
   * LogRing.init runs while the object is being constructed, so logging is set up before any
   * method of this class can write a log line.
   */
  init { LogRing.init(filesDir); LogRing.i("Repo","db ready v19") }
  /**
   * Shared SELECT list for paged and class question lists, read back by readQuestionJoined. Each
   * aggregate is a correlated subquery: wrong_v sums count_adj, causes_v takes the newest mistake
   * record's causes, ans_v counts non-failed answers, and kps_v and tags_v join names with the
   * unit separator U+001F that splitJoined later splits on. The aliases q, s and r require the
   * caller's FROM to name questions q, subjects s and review_cards r.
   */
  private val listColumns = """
    q.*, s.name AS subject_name,
    COALESCE(r.mastery,0) AS mastery_v,
    COALESCE(r.due_at,0) AS due_v,
    (SELECT COALESCE(SUM(m.count_adj),0) FROM mistake_records m WHERE m.question_id = q.id) AS wrong_v,
    (SELECT ia.path FROM image_assets ia WHERE ia.question_id = q.id AND ia.variant = 'thumb' LIMIT 1) AS thumb_v,
    (SELECT COUNT(*) FROM answers a WHERE a.question_id = q.id AND a.status != 'failed') AS ans_v,
    (SELECT mr.cause_tags_json FROM mistake_records mr WHERE mr.question_id = q.id ORDER BY mr.wrong_at DESC LIMIT 1) AS causes_v,
    (SELECT group_concat(k.name, '${'\u001f'}') FROM question_knowledge qk JOIN knowledge_points k ON k.id = qk.kp_id WHERE qk.question_id = q.id) AS kps_v,
    (SELECT group_concat(t.name, '${'\u001f'}') FROM question_tags qt JOIN tags t ON t.id = qt.tag_id WHERE qt.question_id = q.id) AS tags_v
  """.trimIndent()
  /**
   * Column list for error-class reads. The q_count subquery counts every link of the class in
   * question_error_class, primary or not, and readErrorClass maps it to questionCount.
   */
  private val classColumns = "c.id, c.title, c.source, c.weight, c.mastery, c.interval_idx, c.due_at, c.last_reviewed_at, c.review_count, c.right_count, c.wrong_count, c.status, c.created_at, c.updated_at, (SELECT COUNT(*) FROM question_error_class qec WHERE qec.class_id = c.id) AS q_count"

  /* ===== Reference Data：科目 ===== */
  fun subjects(stage: String? = null): List<Subject> {
    // A blank or null stage drops the WHERE clause and its argument together, so all subjects come
    // back ordered by order_no.
    val sql = "SELECT * FROM subjects" + (if (stage.isNullOrBlank()) "" else " WHERE stage = ?") + " ORDER BY order_no"
    val args = if (stage.isNullOrBlank()) null else arrayOf(stage)
    return s().rawQuery(sql, args).use { c ->
      val out = mutableListOf<Subject>()
      // Columns are read by name through the str/int_ helpers, so the result does not depend on
      // the column order of SELECT *.
      while (c.moveToNext()) out += Subject(c.str("id"), c.str("stage"), c.str("name"), c.str("color_hex"), c.int_("order_no"), c.str("grade"))
      out
    }
  }
  /**
   * Returns null both for a blank id, without querying, and for an id that has no row.
   */
  fun subject(id: String?): Subject? {
    if (id.isNullOrBlank()) return null
    s().rawQuery("SELECT * FROM subjects WHERE id = ?", arrayOf(id)).use { c ->
      if (c.moveToFirst()) return Subject(c.str("id"), c.str("stage"), c.str("name"), c.str("color_hex"), c.int_("order_no"), c.str("grade"))
    }
    return null
  }

  /* ===== 知识点 ===== */
  fun kps(subjectId: String? = null): List<Kp> {
    // Within each subject, root points come first because parent_id IS NOT NULL sorts false as 0,
    // then children, each group by order_no. A blank subjectId lists every subject.
    val sql = "SELECT * FROM knowledge_points" + (if (subjectId.isNullOrBlank()) "" else " WHERE subject_id = ?") + " ORDER BY subject_id, parent_id IS NOT NULL, order_no"
    val args = if (subjectId.isNullOrBlank()) null else arrayOf(subjectId)
    return s().rawQuery(sql, args).use { c ->
      val out = mutableListOf<Kp>()
      while (c.moveToNext()) out += Kp(c.str("id"), c.strOrNull("parent_id"), c.str("stage"), c.str("subject_id"), c.str("name"), c.int_("order_no"), c.str("grade"))
      out
    }
  }
  /**
   * Names come in the knowledge points' order_no order; a question with no links yields an empty
   * list.
   */
  fun kpNamesFor(questionId: String): List<String> =
    s().rawQuery("SELECT k.name FROM question_knowledge qk JOIN knowledge_points k ON k.id = qk.kp_id WHERE qk.question_id = ? ORDER BY k.order_no", arrayOf(questionId)).use { c ->
      val out = mutableListOf<String>(); while (c.moveToNext()) out += c.getString(0); out
    }

  /* ===== 标签 ===== */
  fun tags(): List<Tag> = s().rawQuery("SELECT * FROM tags ORDER BY order_no", null).use { c ->
    val out = mutableListOf<Tag>()
    while (c.moveToNext()) out += Tag(c.str("id"), c.str("name"), c.str("color_hex"), c.int_("order_no"))
    out
  }
  /**
   * Creates a non-builtin tag with order_no 100 and a fresh uuid. No name check is made here,
   * which is why putTag looks for an existing tag first.
   */
  fun createTag(name: String, color: String = "#90A4AE"): Tag {
    val t = Tag(uuid(), name, color, 100)
    s().insert("tags", null, ContentValues().apply { put("id",t.id); put("name",t.name); put("color_hex",t.colorHex); put("order_no",t.orderNo); put("builtin",0) })
    return t
  }
  fun renameTag(id: String, name: String) { s().update("tags", ContentValues().apply { put("name", name) }, "id = ?", arrayOf(id)) }
  /**
   * Links in question_tags go first, then the tag row, so no question keeps a link to a removed
   * tag.
   */
  fun deleteTag(id: String) { s().delete("question_tags","tag_id = ?", arrayOf(id)); s().delete("tags","id = ?", arrayOf(id)) }
  /**
   * The query has no ORDER BY, so names come in whatever order SQLite returns the join rows.
   */
  fun tagsFor(questionId: String): List<String> =
    s().rawQuery("SELECT t.name FROM question_tags qt JOIN tags t ON t.id = qt.tag_id WHERE qt.question_id = ?", arrayOf(questionId)).use { c ->
      val out = mutableListOf<String>(); while (c.moveToNext()) out += c.getString(0); out
    }

  /**
   * Looks up which question an OCR draft was already saved as; saveOcrDraft uses it to make saving
   * a draft a one-time action per (batch, draft) pair.
   */
  fun savedOcrQuestion(batch: String, draft: String): String? =
    s().rawQuery("SELECT question_id FROM ocr_draft_saves WHERE batch_id=? AND draft_id=?", arrayOf(batch,draft)).use { c ->
      if (c.moveToFirst()) c.getString(0) else null
    }
  /**
   * Per-thread list of callbacks waiting for the outermost aiTransaction on that thread to commit;
   * it is null when no aiTransaction is open on the thread.
   */
  private val aiCommitEvents: ThreadLocal<MutableList<() -> Unit>?> = ThreadLocal()
  /**
   * Inside an aiTransaction the event is queued and add returns true, so the elvis branch is
   * skipped. With no aiTransaction open on this thread the event runs at once.
   */
  fun afterAiCommit(event: () -> Unit) { aiCommitEvents.get()?.add(event) ?: event() }
  /**
   * Only the outermost call installs the event list. Nested calls see a non-null outer, reuse it,
   * and leave running and clearing it to the outer call.
   */
  fun <T> aiTransaction(block: () -> T): T {
    val outer=aiCommitEvents.get(); val events=outer ?: mutableListOf<() -> Unit>().also{aiCommitEvents.set(it)}
    // ok turns true only after block returns and the transaction is marked successful. An
    // exception from block or from endTransaction leaves it false.
    var ok=false; s().beginTransaction()
    // In the outermost call, the finally removes the thread-local and then runs the queued events,
    // but only if the commit went through. Each event runs under runCatching, so one failing
    // callback neither stops the rest nor reaches the caller.
    try { val r=block(); s().setTransactionSuccessful(); ok=true; return r }
    finally { try{s().endTransaction()}catch(e: Exception){ok=false; throw e}finally{ if(outer==null)aiCommitEvents.remove(); if(ok && outer==null)for(e in events)runCatching{e()} } }
  }
  /**
   * Makes saving an OCR draft idempotent: a second call with the same batch and draft returns the
   * question saved the first time instead of running save again.
   */
  fun saveOcrDraft(batch: String, draft: String, save: () -> Question): Question {
    // save() runs inside this transaction, so its own transaction nests. The question rows and the
    // ocr_draft_saves mapping then commit or roll back together.
    s().beginTransaction(); try {
      // A mapping to a missing or soft-deleted question raises an error instead of saving a
      // duplicate. Nothing has been written at that point, so ending the transaction without
      // marking success changes no data.
      savedOcrQuestion(batch,draft)?.let { id -> return question(id)?.takeIf{it.deletedAt==null} ?: error("这道已保存的题目已被删除") }
      val q=save(); s().execSQL("INSERT INTO ocr_draft_saves(batch_id,draft_id,question_id) VALUES(?,?,?)", arrayOf(batch,draft,q.id)); s().setTransactionSuccessful(); return q
    } finally { s().endTransaction() }
  }


    /** 保存一道错题：题干、图片、知识点、标签、第一条错题记录和复习卡。 */
    fun saveQuestion(
        stem: String,
        subjectId: String, kpNames: List<String>, tagNames: List<String>, causeNames: List<String>,
        sourceType: String, difficultyStars: Int?,
        myAnswer: String, correctAnswer: String, note: String,
        images: List<SavedImage>, needsReview: Boolean, originPracticeSetId: String? = null,
        diagramsJson: String = "",
    ): Question {
        // 写库前先解析一遍图表 JSON
        if (diagramsJson.isNotBlank()) DiagramSpec.parseForGeneration(diagramsJson)
        // The id is chosen before anything is written because adoptStagedImages names the image
        // directory after it.
        val id = uuid()
        val now = now()
        // stem_plain feeds the fingerprint, the FTS index and later similarity scans, so it is
        // derived once here with plainOf.
        val text = plainOf(stem)

        // Moving staged image directories works on the file system only and happens before the
        // transaction opens. The returned list carries the new paths that are then stored in
        // image_assets.
        val saved = adoptStagedImages(id, images)

        // Every row below, including the writes made by putKp, putTag, indexSearchRow,
        // saveDiagrams and bumpDaily, belongs to this one transaction.
        s().let { db ->
            db.beginTransaction()
            try {
                // insertOrThrow turns a constraint failure into an exception that ends the save,
                // instead of returning -1 and carrying on.
                db.insertOrThrow("questions", null, ContentValues().apply {
                    // figure_count starts as the number of figure-variant images; saveDiagrams
                    // later recomputes it with the diagram count added when diagrams are given.
                    put("id", id); put("stem", stem); put("stem_plain", text); put("figure_count", saved.count { it.variant == "figure" }); put("subject_id", subjectId)
                    put("source_type", sourceType)
                    if (difficultyStars != null) put("difficulty", difficultyStars)
                    put("needs_review", if (needsReview) 1 else 0)
                    // answer_state is 'ready' only when a correct answer was entered; otherwise it
                    // is 'none' until saveAnswer records one.
                    put("answer_state", if (correctAnswer.isNotBlank()) "ready" else "none")
                    // The value returned by Fingerprint.simHash for the plain stem is stored as
                    // its decimal string.
                    put("fingerprint", Fingerprint.simHash(text).toString())
                    if (originPracticeSetId != null) put("origin_practice_set_id", originPracticeSetId)
                    put("note", note); put("my_answer", myAnswer); put("correct_answer", correctAnswer)
                    put("created_at", now); put("updated_at", now)
                })
                // Runs after the insert because indexSearchRow looks up the new row's rowid; FTS
                // errors are swallowed inside it.
                indexSearchRow(id, text)

                // The first image in the list, whatever its variant, is marked primary.
                saved.forEachIndexed { ord, img ->
                    db.insert("image_assets", null, ContentValues().apply {
                        put("id", uuid()); put("question_id", id); put("variant", img.variant)
                        put("path", img.path); put("width", img.width); put("height", img.height)
                        put("bytes", img.bytes); put("quality_json", img.qualityJson)
                        if (img.figureIndex != null) put("figure_index", img.figureIndex)
                        put("is_primary", if (ord == 0) 1 else 0)
                    })
                }

                // 知识点
                if (kpNames.isEmpty()) {
                    // An empty list links the question to the fallback point, so every saved
                    // question has at least one knowledge link.
                    putFallbackKp(id, subjectId)
                } else {
                    // distinct() removes exact duplicates only. Names that differ only in case
                    // still reach putKp, whose case-insensitive lookup resolves them to the same
                    // point.
                    kpNames.distinct().forEach { name -> putKp(id, name, subjectId) }
                }

                // 标签
                tagNames.forEach { tag -> putTag(id, tag) }

                // 第一条错题记录
                db.insert("mistake_records", null, ContentValues().apply {
                    // The first mistake record shares the question's timestamp and counts as one
                    // wrong answer through count_adj.
                    put("id", uuid()); put("question_id", id); put("wrong_at", now)
                    put("cause_tags_json", Json.arrayToString(causeNames))
                    put("my_answer", myAnswer); put("note", note)
                    // source_type is 'practice' when the question came from a practice set, and
                    // 'capture' otherwise.
                    put("source_type", if (originPracticeSetId != null) "practice" else "capture")
                    put("count_adj", 1)
                })

                // 复习卡
                db.insert("review_cards", null, ContentValues().apply {
                    put("id", uuid()); put("question_id", id); put("mastery", 0); put("interval_idx", 0)
                    // The first review is due intervalDays(intensity, 0) days after saving; the
                    // intensity is read from settings, with 'standard' as the default.
                    put("due_at", Dates.addDays(now, intervalDays(settings.getString("reviewIntensity", "standard"), 0)))
                })
                // 图表入库
                if (diagramsJson.isNotBlank()) saveDiagrams(id, diagramsJson)

                // bumpDaily writes today's daily_stats row inside the same transaction, so the
                // statistic rolls back with a failed save.
                bumpDaily(SaveQuestionAdd)
                db.setTransactionSuccessful()
            } finally { db.endTransaction() }
        }

        // 登记新错题；出错不影响保存结果
        runCatching { registerNewMistake(id) }
        // Achievements are evaluated after the commit, so their counts include the new question.
        checkAchievements()

        // Re-read so the returned Question carries the joined fields (subject name, knowledge
        // points, tags, card). The !! holds because the row was just committed.
        return question(id)!!
    }

    /** 把题干里的公式、文本和图片标记转成纯文本。 */
    fun plainOf(stem: String): String {
        // Example: text("a")formula("x^2")figure(1) becomes "ax^2⟨图1⟩". When formula("...") is not
        // the match, $...$ supplies group 2. Only a figure mark's own ")" becomes "⟩".
        return stem
            .replace(Regex("formula\\(\"([^\"]*)\"\\)|\\$([^$]*)\\$")) { m -> m.groupValues[1].ifBlank { m.groupValues[2] } }
            .replace("text(\"", "").replace("\")", "")
            .replace(Regex("figure\\((\\d+)\\)"), "⟨图$1⟩")
            .trim()
    }

    /**
     * Links one named knowledge point to the question as a manual link with weight 1.0.
     */
    private fun putKp(questionId: String, name: String, subjectId: String) {
        // Names are trimmed and cut to 80 characters before any lookup, so the stored name and the
        // match key agree.
        val cleanName = name.trim().take(80)
        // A name that is blank after trimming uses the placeholder point instead of creating an
        // unnamed one.
        if (cleanName.isBlank()) return putFallbackKp(questionId, subjectId)
        // 优先复用同名（不分大小写）且没有子节点的知识点，否则挂到“人工标注”根下。
        val all = kps(subjectId)
        // A match must be a leaf, meaning no point of this subject names it as parent. For
        // example, if 'Algebra' has children, entering 'algebra' reuses or creates a child named
        // 'algebra' under the manual root instead of linking the parent.
        val leaf = all.firstOrNull { it.name.equals(cleanName, true) && all.none { kp -> kp.parentId == it.id } }
            ?: findOrCreateChild(subjectId, ensureRootKp(subjectId, "人工标注"), cleanName)
        // CONFLICT_IGNORE leaves an existing conflicting link untouched, keeping its source and
        // weight.
        s().insertWithOnConflict("question_knowledge", null, ContentValues().apply {
            put("question_id", questionId); put("kp_id", leaf.id); put("weight", 1.0); put("source", "manual")
        }, SQLiteDatabase.CONFLICT_IGNORE)
    }

    /**
     * Links the question to the placeholder child under the placeholder root and records the
     * matching path text. Both rows have source 'fallback', so mergeKnowledgePaths can later
     * replace them.
     */
    private fun putFallbackKp(questionId: String, subjectId: String) {
        val root = ensureRootKp(subjectId, "待分类")
        val leaf = findOrCreateChild(subjectId, root, "待AI归类")
        s().insertWithOnConflict("question_knowledge", null, ContentValues().apply {
            put("question_id", questionId); put("kp_id", leaf.id); put("weight", 1.0); put("source", "fallback")
        }, SQLiteDatabase.CONFLICT_IGNORE)
        // The path text written here must match the names passed to ensureRootKp and
        // findOrCreateChild above.
        s().insertWithOnConflict("question_paths", null, ContentValues().apply {
            put("question_id", questionId); put("path", "待分类 / 待AI归类"); put("source", "fallback"); put("updated_at", now())
        }, SQLiteDatabase.CONFLICT_IGNORE)
    }

    /**
     * The root lookup needs a null parent and the exact name, case included. A new root copies the
     * subject's stage, or gets an empty stage when the subject is unknown.
     */
    private fun ensureRootKp(subjectId: String, name: String): String {
        kps(subjectId).firstOrNull { it.parentId == null && it.name == name }?.let { return it.id }
        val id = uuid()
        s().insertOrThrow("knowledge_points", null, ContentValues().apply {
            put("id", id); put("stage", subject(subjectId)?.stage ?: ""); put("subject_id", subjectId)
            put("name", name); put("order_no", 900); put("builtin", 0); put("grade", "")
            put("custom_owner", "knowledge-tree")
        })
        return id
    }

    /**
     * Returns the child of parentId with this exact name, creating it with order_no 900 when it is
     * missing.
     */
    private fun findOrCreateChild(subjectId: String, parentId: String, name: String): Kp {
        // Each call reloads kps(subjectId), so a child created earlier in the same transaction is
        // found.
        kps(subjectId).firstOrNull { it.parentId == parentId && it.name == name }?.let { return it }
        val kp = Kp(
            id = uuid(),
            parentId = parentId,
            stage = subject(subjectId)?.stage ?: "",
            subjectId = subjectId,
            name = name,
            orderNo = 900,
        )
        // insertOrThrow turns a constraint failure into an exception that ends the caller's
        // transaction without a commit.
        s().insertOrThrow("knowledge_points", null, ContentValues().apply {
            put("id", kp.id); put("parent_id", parentId); put("stage", kp.stage)
            put("subject_id", subjectId); put("name", name); put("order_no", kp.orderNo)
            put("builtin", 0); put("grade", ""); put("custom_owner", "knowledge-tree")
        })
        return kp
    }

    /**
     * Tags match by exact name, case included; an unknown name creates a new tag through createTag
     * with the default colour.
     */
    private fun putTag(questionId: String, name: String) {
        val tag = tags().firstOrNull { it.name == name } ?: createTag(name)
        s().insertWithOnConflict("question_tags", null,
            ContentValues().apply { put("question_id", questionId); put("tag_id", tag.id) },
            SQLiteDatabase.CONFLICT_IGNORE)
    }

    /**
     * 把暂存的图片移到这道题的图片目录，返回路径更新后的图片。
     */
    fun attachImage(questionId: String, image: SavedImage): SavedImage =
        adoptStagedImages(questionId, listOf(image)).first()

    /** 把 images 下以 q_ 开头的暂存目录移到这道题的目录；移动失败时保留原路径。 */
    private fun adoptStagedImages(questionId: String, images: List<SavedImage>): List<SavedImage> {
        // An empty list moves nothing and creates no directory.
        if (images.isEmpty()) return images
        val imagesDir = File(filesDir, "images")
        // Target directory for this question. If it already exists, later moves go into numbered
        // subdirectories 2, 3, ... inside it.
        val canonical = File(imagesDir, questionId)
        // Maps each staged directory to the path it ended up at. A directory holding several
        // images is then moved once, and all its images get the same new parent.
        val movedDirs = HashMap<String, String>()   // 老路径 -> 新路径
        return images.map { img ->
            val file = File(img.path)
            // Images without a parent directory are returned unchanged.
            val parent = file.parentFile ?: return@map img
            // Only a directory that lies under filesDir/images and whose own name starts with 'q_'
            // counts as staged; images elsewhere keep their paths.
            val staged = parent.absolutePath.startsWith(imagesDir.absolutePath + File.separator) &&
                parent.name.startsWith("q_")
            if (!staged) return@map img
            val newDirPath = movedDirs.getOrPut(parent.absolutePath) {
                // Example: the first call for question X moves images/q_tmp to images/X. A later
                // call, say from attachImage, finds images/X present and moves the next staged
                // directory to images/X/2, then images/X/3.
                val target = if (!canonical.exists()) canonical else {
                    var i = 2; var t = File(canonical, "$i")
                    while (t.exists()) { i++; t = File(canonical, "$i") }
                    t
                }
                // Creates the parent of the target (images, or images/X for numbered targets) so
                // renameTo has somewhere to move into.
                target.parentFile?.mkdirs()
                // File.renameTo reports failure by returning false, and runCatching maps any
                // thrown exception to false as well.
                val ok = runCatching { parent.renameTo(target) }.getOrDefault(false)
                // On failure the old directory path is stored in the map, so later images from
                // that directory are not retried and keep their old paths.
                if (ok) target.absolutePath else parent.absolutePath.also {
                    LogRing.w("Repo", "attachImage move failed qid=$questionId dir=${parent.name}")
                }
            }
            // A parent path that did not change means the move failed, so the original image is
            // returned. Otherwise only the directory part of the path is replaced and the file
            // name is kept.
            if (newDirPath == parent.absolutePath) img
            else img.copy(path = File(newDirPath, file.name).absolutePath)
        }
    }

    /**
     * Returns the question even when it is soft-deleted; callers check deletedAt where that
     * matters.
     */
    fun question(id: String): Question? =
        s().rawQuery("SELECT * FROM questions WHERE id = ?", arrayOf(id)).use { c ->
            if (c.moveToFirst()) readQuestion(c) else null
        }

    /**
     * Builds a full Question from a questions row with separate queries for subject, knowledge
     * points, tags, latest causes, wrong count, review card, thumbnail and answer existence.
     * perfQueryCount counts the call once, not each query.
     */
    private fun readQuestion(c: Cursor): Question {
        perfQueryCount += 1
        val id = c.str("id")
        val subjectId = c.str("subject_id"); val subject = subject(subjectId)
        val kpNames = kpNamesFor(id)
        val tagNames = tagsFor(id)
        // causeNames come only from the newest mistake record by wrong_at, not from a union over
        // all records.
        val latestCause = s().rawQuery(
            "SELECT cause_tags_json FROM mistake_records WHERE question_id = ? ORDER BY wrong_at DESC LIMIT 1", arrayOf(id)
        ).use { cur -> if (cur.moveToFirst()) Json.strArray(cur.getString(0)) else emptyList() }
        // The wrong count is the sum of count_adj over all mistake records; each record written in
        // this class adds 1.
        val count = s().rawQuery(
            "SELECT COALESCE(SUM(count_adj),0) FROM mistake_records WHERE question_id = ?", arrayOf(id)
        ).use { cur -> if (cur.moveToFirst()) cur.getInt(0) else 0 }
        // Without a review card, mastery and dueAt default to 0 below.
        val card = card(id)
        val thumb = s().rawQuery(
            "SELECT path FROM image_assets WHERE question_id = ? AND variant = 'thumb' LIMIT 1", arrayOf(id)
        ).use { cur -> if (cur.moveToFirst()) cur.getString(0) else null }
        // Answers with status 'failed' do not count toward hasAnswer.
        val hasAnswer = s().rawQuery("SELECT COUNT(*) FROM answers WHERE question_id = ? AND status != 'failed'", arrayOf(id))
            .use { cur -> cur.moveToFirst() && cur.getInt(0) > 0 }
        return Question(
            id = id, stem = c.str("stem"), stemPlain = c.str("stem_plain"),
            optionsJson = c.str("options_json"), figureCount = c.int_("figure_count"),
            subjectId = c.str("subject_id"), subjectName = subject?.name ?: "",
            sourceType = c.str("source_type"), difficulty = c.longOrNull("difficulty")?.toInt(),
            needsReview = c.bool("needs_review"), answerState = c.str("answer_state"),
            fingerprint = c.str("fingerprint"), originPracticeSetId = c.strOrNull("origin_practice_set_id"),
            note = c.str("note"), myAnswer = c.str("my_answer"), correctAnswer = c.str("correct_answer"),
            deletedAt = c.longOrNull("deleted_at"), createdAt = c.long_("created_at"), updatedAt = c.long_("updated_at"),
            kpNames = kpNames, tagNames = tagNames, causeNames = latestCause, wrongCount = count,
            mastery = card?.mastery ?: 0, dueAt = card?.dueAt ?: 0L,
            thumbPath = thumb, hasAnswer = hasAnswer,
        )
    }

// FTS 中文检索：questions_fts(seg) 存放逐字空格分隔后的文本，docid = questions 的 rowid。
// 失败安全：所有 FTS 路径都先判 ftsAvailable，任何异常都吞掉，不阻塞启动/保存。
    /** 将文本做 CJK 逐字空格分隔的 FTS 分词（英文/数字保持整词，标点与空白分词）。
     *  汉字两侧都加空格，英文词之间用单空格——这样既让汉字逐字可前缀检索，英文也按词。 */
    private fun ftsSegment(text: String): String {
        // Capacity is 1.5 times the input length, leaving room for the added spaces.
        val sb = StringBuilder(text.length + text.length / 2)
        // Tracks whether the previous character was CJK, so a letter or digit that directly
        // follows an ideograph starts a new token.
        var lastWasCjk = false
        // Example: 'abc数学x2' becomes 'abc 数 学 x2'. Letters form one word, each ideograph gets a
        // space on both sides, and 'x2' starts a new word after the ideograph.
        for (ch in text) {
            when {
                // Checked before isLetterOrDigit, because CJK ideographs are also letters and
                // would otherwise be joined into words.
                isCjk(ch) -> {
                    // 汉字：两侧各一个空格，逐字成 token
                    if (sb.isNotEmpty() && sb.last() != ' ') sb.append(' ')
                    sb.append(ch).append(' ')
                    lastWasCjk = true
                }
                // Letters and digits outside the two CJK ranges, including kana and Latin, are
                // joined into one word until a boundary.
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
        // trim removes the trailing space left after a final ideograph or separator.
        return sb.toString().trim()
    }

    /** 把用户关键词转成一个 FTS MATCH 查询串。
     *  策略：若是单段纯 ASCII 词则用前缀 `word*`；否则用短语查询 `"seg..."`。
     *  返回 null 表示关键词无可用字符。 */
    private fun ftsKeywordQuery(kw: String): String? {
        // 只保留汉字/字母/数字（空白与标点丢弃）
        val clean = kw.filter { isCjk(it) || it.isLetterOrDigit() }
        // If nothing is left after filtering, for example with a keyword of only punctuation, the
        // result is null and buildWhere drops the stem condition.
        if (clean.isBlank()) return null
        val seg = ftsSegment(clean)
        // Splitting on single spaces can leave empty pieces, which are removed here; no token
        // contains a space.
        val tokens = seg.split(' ').filter { it.isNotBlank() }
        if (tokens.isEmpty()) return null
        // 单段纯 ASCII 词 → 前缀匹配：`word*`
        if (tokens.size == 1 && tokens[0].all { it.code < 128 }) {
            // Example: 'Tri' becomes Tri*, matching tokens that start with Tri. '数' becomes the
            // phrase "数", and 'f(x) 数' becomes "fx 数".
            return tokens[0] + "*"
        }
        // 其余（含汉字）→ 短语：连续相邻 token
        return "\"" + tokens.joinToString(" ") + "\""
    }

    /** 判定 questions_fts 是否可查询（一次性探测，结果缓存）。任何异常都判为不可用。 */
    private fun ftsAvailable(): Boolean {
        // After the first probe the cached result is returned without touching the database.
        ftsUsable?.let { return it }
        // The probe is a COUNT(*) over questions_fts. A missing table or unsupported module
        // throws, and the throw becomes false.
        val ok = runCatching {
            s().rawQuery("SELECT COUNT(*) FROM questions_fts", null).use { it.moveToFirst() }
            true
        }.getOrDefault(false)
        // Cached for the life of this Repo, so a failed probe keeps every FTS path switched off
        // until a new Repo is built.
        ftsUsable = ok
        return ok
    }

    /** 写入一行的 FTS 索引（含汉字逐字拆分）。
     *  FTS 不可用时直接 no-op；任何异常吞掉，绝不影响主流程。 */
    private fun indexSearchRow(questionId: String, stemPlain: String) {
        // When FTS is not available, the LIKE path in buildWhere covers stem search, so there is
        // nothing to index.
        if (!ftsAvailable()) return
        runCatching {
            // The FTS row is keyed by the questions rowid, not the uuid, so the question row must
            // already exist. If it does not, nothing is indexed.
            val rowid = s().rawQuery("SELECT rowid FROM questions WHERE id = ?", arrayOf(questionId))
                .use { c -> if (c.moveToFirst()) c.getLong(0) else null } ?: return@runCatching
            // 先删后插，保证同一 rowid 只有一条
            s().execSQL("DELETE FROM questions_fts WHERE docid = ?", arrayOf<Any>(rowid))
            // Stores the segmented form from ftsSegment, matching the way ftsKeywordQuery builds
            // its queries.
            s().execSQL("INSERT INTO questions_fts(docid, seg) VALUES (?, ?)",
                arrayOf<Any>(rowid, ftsSegment(stemPlain)))
        }
    }

    /** 全量重建 FTS 索引：用 stem_plain 逐行重写，返回写入行数。 */
    fun rebuildSearchIndex(): Int {
        // Returns 0 without touching the index when FTS is unavailable.
        if (!ftsAvailable()) return 0
        val t0 = System.currentTimeMillis()
        var n = 0
        // Errors are swallowed, so a failure partway through leaves n at the number of rows
        // written before it.
        runCatching {
            // Clears the whole index first, so no docid from a changed or removed row stays
            // behind.
            s().execSQL("DELETE FROM questions_fts")
            // One compiled statement is reused for all rows, with its bindings cleared for each
            // row.
            s().compileStatement("INSERT INTO questions_fts(docid, seg) VALUES (?, ?)").use { stmt ->
                s().rawQuery("SELECT rowid, stem_plain FROM questions", null).use { c ->
                    while (c.moveToNext()) {
                        // Soft-deleted questions are indexed too, which keeps the row count equal
                        // to questions for ensureSearchIndex; buildWhere filters them out by
                        // deleted_at.
                        val rowid = c.getLong(0)
                        stmt.clearBindings()
                        stmt.bindLong(1, rowid)
                        // A null stem_plain is indexed as an empty segment.
                        stmt.bindString(2, ftsSegment(c.getString(1) ?: ""))
                        stmt.executeInsert()
                        n++
                    }
                }
            }
        }
        // Marks the start-up check as done, so ensureSearchIndex will not rebuild again after an
        // explicit rebuild.
        ftsChecked = true
        LogRing.i("Perf", "fts rebuild rows=${n} ${System.currentTimeMillis() - t0}")
        return n
    }

    /** 启动期补建：questions 与 questions_fts 行数对不上才重建。进程内只检查一次。 */
    fun ensureSearchIndex() {
        // After the first call in this process, returns at once, even if that call found nothing
        // to do or failed.
        if (ftsChecked) return
        // Set before the checks, so repeated callers, including listQuestions and countQuestions
        // on every keyword search, skip the counting.
        ftsChecked = true
        if (!ftsAvailable()) return
        // A failed count becomes 0; if both counts fail, they compare equal and no rebuild runs.
        val qn = runCatching {
            s().rawQuery("SELECT COUNT(*) FROM questions", null).use { if (it.moveToFirst()) it.getInt(0) else 0 }
        }.getOrDefault(0)
        // Example: 120 questions against 118 index rows trigger a full rebuild, while equal counts
        // skip it.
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
        // Time is measured across all steps and logged only on success.
        val t0 = System.currentTimeMillis()
        // An exception from any step stops the remaining steps and is logged as a warning, not
        // rethrown.
        runCatching {
            // 1) 触发 DB 打开
            s()
            // 2) 预载应用配置
            settings.preload()
            // 3) backfill + FTS 补建 + 本地重聚类
            backfillKpStage()
            // Runs the FTS row-count check here, so the first keyword search does not pay for it.
            ensureSearchIndex()
            // Runs after backfillKpStage and the FTS check; it reclusters only when no error
            // classes exist and the done flag is unset.
            maybeLocalRecluster()
            LogRing.i("Perf", "warmup db+settings+fts ${System.currentTimeMillis() - t0}")
        }.onFailure { e -> LogRing.w("Perf", "warmup failed ${e.javaClass.simpleName}: ${e.message}") }
    }

    /** 知识点 stage 为空时跟随所属 subject 补上（幂等）；失败吞掉。 */
    private fun backfillKpStage() {
        // Fills only stage values that are NULL or empty, taking them from the owning subject, so
        // running it again changes nothing. A point whose subject row is missing gets NULL from
        // the subquery.
        runCatching {
            s().execSQL(
                "UPDATE knowledge_points SET stage = (SELECT s.stage FROM subjects s WHERE s.id = knowledge_points.subject_id) WHERE stage IS NULL OR stage = ''"
            )
        }
    }

    /** 首用自动本地重聚类：error_classes 为空时重聚一次；之后记下 flag 不再检查。 */
    private fun maybeLocalRecluster() {
        // Once the flag is set, start-up never checks error_classes again, even if the table is
        // later emptied.
        if (settings.getBool("errorClassReclusterDone", false)) return
        // A failed count is treated as empty, so the recluster still runs.
        val empty = runCatching {
            s().rawQuery("SELECT COUNT(*) FROM error_classes", null)
                .use { c -> if (c.moveToFirst()) c.getInt(0) == 0 else true }
        }.getOrDefault(true)
        // Reclustering runs only when the table has no classes at all; classes that already exist
        // are left as they are.
        if (empty) {
            val n = localRecluster()
            LogRing.i("Perf", "M19 first recluster new=$n")
        }
        // The flag is set whether or not a recluster ran. An exception from localRecluster skips
        // this line, so the check repeats on the next start.
        settings.putBool("errorClassReclusterDone", true)
    }

    /** 把联表查询的一行按列名读成富 Question。 */
    private fun readQuestionJoined(c: Cursor): Question {
        // Reads the extra columns of listColumns without issuing further queries, unlike
        // readQuestion, so a page of N rows costs one query.
        val id = c.str("id"); val stem = c.str("stem"); val plain = c.str("stem_plain")
        val options = c.str("options_json")
        val fig = c.int_("figure_count"); val subjectId = c.str("subject_id")
        // subject_name comes from the LEFT JOIN and is null when the subject row is missing; it
        // becomes an empty string.
        val subjectName = c.strOrNull("subject_name") ?: ""
        val sourceType = c.str("source_type"); val difficulty = c.longOrNull("difficulty")?.toInt()
        val needsReview = c.bool("needs_review")
        val answerState = c.str("answer_state")
        val fingerprint = c.str("fingerprint"); val origin = c.strOrNull("origin_practice_set_id")
        val note = c.str("note")
        val myAnswer = c.str("my_answer"); val correctAnswer = c.str("correct_answer")
        val deletedAt = c.longOrNull("deleted_at")
        val createdAt = c.long_("created_at"); val updatedAt = c.long_("updated_at")
        // 聚合列
        val kpNames = splitJoined(c.strOrNull("kps_v")); val tagNames = splitJoined(c.strOrNull("tags_v"))
        // causes_v is the newest mistake record's JSON array. A question with no record gives
        // null, which is parsed as an empty string.
        val causes = Json.strArray(c.strOrNull("causes_v") ?: "")
        val wrongCount = c.int_("wrong_v")
        val mastery = c.int_("mastery_v")
        val nextReviewAt = c.long_("due_v")
        val thumb = c.strOrNull("thumb_v")
        // hasAnswer is true when at least one non-failed answer exists, the same rule as
        // readQuestion.
        val hasMeta = c.int_("ans_v") > 0
        // Arguments are positional, so their order must follow the Question constructor's
        // parameter order.
        return Question(
            id, stem, plain, options, fig, subjectId, subjectName, sourceType, difficulty,
            needsReview, answerState, fingerprint, origin, note, myAnswer, correctAnswer,
            deletedAt, createdAt, updatedAt, kpNames, tagNames, causes,
            wrongCount, mastery, nextReviewAt, thumb, hasMeta)
    }

    /** null/空白返空表；否则切分拼接列并去掉空白项。 */
    private fun splitJoined(raw: String?): List<String> =
        if (raw.isNullOrBlank()) emptyList() else raw.split('\u001F').filter { it.isNotBlank() }

    /** ORDER BY 段（不带关键字）。SQL 注入安全——全是预设字面量。 */
    private fun listOrder(sort: SortMode): String = when (sort) {
        // Each enum value maps to a fixed SQL fragment; the aliases q and r must exist in the
        // caller's query.
        SortMode.RECENT -> "q.created_at DESC"
        // WRONG_COUNT repeats wrong_v's subquery because the sort is built apart from the column
        // list.
        SortMode.WRONG_COUNT ->
            "(SELECT COALESCE(SUM(count_adj),0) FROM mistake_records m WHERE m.question_id=q.id) DESC"
        // Questions without a review card sort as mastery 0 and due 0, so they come first under
        // LOW_MASTERY and DUE_SOON.
        SortMode.LOW_MASTERY ->
            "COALESCE(r.mastery,0) ASC"
        SortMode.DUE_SOON ->
            "COALESCE(r.due_at,0) ASC"
        // RANDOM() gives a new order on every query.
        SortMode.RANDOM -> "RANDOM()"
    }

    /** 按 filter + sort 取一页题目（LIMIT/OFFSET 下沉到 SQLite）。 */
    private fun queryQuestionList(
        filter: QFilter, sort: SortMode, limit: Int, offset: Int, includeDeleted: Boolean,
        useFts: Boolean
    ): List<Question> {
        // where is either empty or starts with ' WHERE', and binds holds its arguments in
        // placeholder order.
        val (where, binds) = buildWhere(filter, includeDeleted, useFts)
        perfQueryCount++
        val orderBy = listOrder(sort) // SQL 注入安全——listOrder 是闭合 enum 映射固定串
        // review_cards is LEFT JOINed, so questions without a card still appear, with COALESCE
        // defaults.
        val sql = "SELECT $listColumns FROM questions q LEFT JOIN subjects s ON s.id = q.subject_id " +
            "LEFT JOIN review_cards r ON r.question_id = q.id " +
            "$where ORDER BY $orderBy LIMIT ? OFFSET ?"
        // LIMIT and OFFSET are bound as the last two placeholders, after the filter arguments.
        return s().rawQuery(sql, binds + arrayOf(limit.toString(), offset.toString()))
            .use { c -> buildList { while (c.moveToNext()) add(readQuestionJoined(c)) } }
    }


    /** Paged question list; retries with LIKE search when FTS fails or finds nothing on the first page. */
    fun listQuestions(
        filter: QFilter = QFilter(),
        sort: SortMode = SortMode.RECENT,
        limit: Int,
        offset: Int = 0,
        includeDeleted: Boolean = false
    ): List<Question> {
        val t0 = System.currentTimeMillis()
        // perfQueryCount rises by one here and again in each queryQuestionList call, so a fallback
        // shows up as extra counts in the log.
        perfQueryCount++
        if (filter.keyword.isNotBlank()) ensureSearchIndex()
        // FTS is used only for keyword searches, and only when the probe says the table works.
        val useFts = filter.keyword.isNotBlank() && ftsAvailable()
        val res = runCatching { queryQuestionList(filter, sort, limit, offset, includeDeleted, useFts) }
            .getOrElse {
                // Errors on the LIKE path are rethrown; only an FTS failure gets a retry.
                if (!useFts) throw it
                LogRing.w("Perf", "fts list failed, fallback LIKE: ${it.javaClass.simpleName}")
                queryQuestionList(filter, sort, limit, offset, includeDeleted, false)
            }
        // Only page 0 retries. An empty FTS first page reruns with LIKE, which matches substrings
        // such as 'ab' inside 'tab' that a token or prefix match would miss.
        val out = if (res.isEmpty() && offset == 0 && useFts) queryQuestionList(filter, sort, limit, offset, includeDeleted, false) else res
        val dt = System.currentTimeMillis() - t0
        // Logs every keyword search, plus any other list call that takes 8 ms or more.
        if (filter.keyword.isNotBlank() || dt >= 8) {
            LogRing.i("Perf", "listQuestions rows=${out.size} sql=$perfQueryCount ${dt}ms fts=$useFts kwLen=${filter.keyword.length}")
        }
        return out
    }

    /**
     * Makes the same FTS-or-LIKE choice as listQuestions, so a count matches the list it
     * describes.
     */
    fun countQuestions(filter: QFilter = QFilter(), includeDeleted: Boolean = false): Int {
        if (filter.keyword.isNotBlank()) ensureSearchIndex()
        val useFts = filter.keyword.isNotBlank() && ftsAvailable()
        // A zero FTS count is redone with LIKE, like the empty-page retry in listQuestions.
        return runCatching { countWhere(filter, includeDeleted, useFts) }
            .getOrElse {
                if (!useFts) throw it
                countWhere(filter, includeDeleted, false)
            }
            .let { if (it == 0 && useFts) countWhere(filter, includeDeleted, false) else it }
    }

    /**
     * Counts against questions alone with no joins, which works because buildWhere uses only q and
     * subqueries.
     */
    private fun countWhere(f: QFilter, includeDeleted: Boolean, useFts: Boolean): Int {
        val (w, a) = buildWhere(f, includeDeleted, useFts)
        // w already begins with ' WHERE', so it is appended straight after the alias.
        s().rawQuery("SELECT COUNT(*) FROM questions q$w", a).use { return if (it.moveToFirst()) it.getInt(0) else 0 }
    }

    /**
     * Builds the shared WHERE clause for lists and counts. Every condition refers only to q and
     * reaches other tables through subqueries, which lets countWhere use it without joins.
     */
    private fun buildWhere(f: QFilter, includeDeleted: Boolean, useFts: Boolean = false): Pair<String, Array<String>> {
        val w = mutableListOf<String>(); val a = mutableListOf<String>()
        // Soft-deleted questions are excluded unless the caller asks for them.
        if (!includeDeleted) w += "q.deleted_at IS NULL"
        // Example: keyword '函数', subjectId 'm1' and FTS on give ' WHERE q.deleted_at IS NULL AND
        // (q.rowid IN (... MATCH ?) OR q.note LIKE ? OR ... OR ...) AND q.subject_id = ?'. The
        // arguments are '"函 数"', then '%函数%' three times, then 'm1'.
        if (f.keyword.isNotBlank()) {
            // The keyword is trimmed first, so surrounding spaces do not become part of the LIKE
            // pattern.
            val k = f.keyword.trim(); val like = "%$k%"
            val parts = mutableListOf<String>(); val args = mutableListOf<String>()
            // If ftsKeywordQuery returns null, the stem condition is dropped entirely; note,
            // knowledge-point and tag names still match by LIKE.
            if (useFts) ftsKeywordQuery(k)?.let { parts += "q.rowid IN (SELECT docid FROM questions_fts WHERE questions_fts MATCH ?)"; args += it }
            else { parts += "q.stem_plain LIKE ?"; args += like }
            parts += "q.note LIKE ?"; args += like
            parts += "q.id IN (SELECT question_id FROM question_knowledge qk JOIN knowledge_points k ON k.id=qk.kp_id WHERE k.name LIKE ?)"; args += like
            parts += "q.id IN (SELECT question_id FROM question_tags qt JOIN tags t ON t.id=qt.tag_id WHERE t.name LIKE ?)"; args += like
            // The keyword alternatives are ORed inside one parenthesised group, so they join the
            // other filters by AND.
            w += "(${parts.joinToString(" OR ")})"; a += args
        }
        f.subjectId?.let { w += "q.subject_id = ?"; a += it }
        f.sourceType?.let { w += "q.source_type = ?"; a += it }
        // Boolean filters add a fixed condition with no argument; null means the filter is off.
        f.hasFigure?.let { w += if (it) "q.figure_count > 0" else "q.figure_count = 0" }
        // needs_review is compared with an inlined 0 or 1.
        f.needsReview?.let { w += "q.needs_review = ${if (it) 1 else 0}" }
        f.hasAnswer?.let { w += if (it) "EXISTS(SELECT 1 FROM answers a WHERE a.question_id=q.id AND a.status!='failed')"
                                 else "NOT EXISTS(SELECT 1 FROM answers a WHERE a.question_id=q.id AND a.status!='failed')" }
        // A question without a review card makes the subquery return no row, so it never matches a
        // mastery filter.
        f.mastery?.let { w += "(SELECT COALESCE(mastery,0) FROM review_cards r WHERE r.question_id=q.id) = ?"; a += it.toString() }
        // Level 4 is the same level evaluateAchievements counts as mastered.
        if (f.onlyMastered) w += "(SELECT COALESCE(mastery,0) FROM review_cards r WHERE r.question_id=q.id) = 4"
        f.kpId?.let { w += "q.id IN (SELECT question_id FROM question_knowledge WHERE kp_id = ?)"; a += it }
        // The cause filter is a substring match on the stored JSON text of any mistake record, not
        // only the newest one.
        f.cause?.let { w += "q.id IN (SELECT question_id FROM mistake_records WHERE cause_tags_json LIKE ?)"; a += "%$it%" }
        // Conditions are joined with AND; with none at all, the clause is an empty string.
        return Pair(if (w.isEmpty()) "" else " WHERE " + w.joinToString(" AND "), a.toTypedArray())
    }

    /**
     * Newest questions first, skipping soft-deleted ones.
     */
    fun recentQuestions(limit: Int = 5) = listQuestions(limit = limit)

    /** Save edits to a question. */
    fun updateQuestion(q: Question) {
        // The stored row is read before the transaction, for comparing stem and subject.
        val plain = plainOf(q.stem)
        val old = question(q.id)
        s().beginTransaction()
        try {
            // A changed stem or subject, or a question that was not found, detaches the question
            // from its cluster before the update.
            if (old?.stem != q.stem || old?.subjectId != q.subjectId) clusters.detach(q.id)
            // Only these columns change; difficulty is written only when non-null, so it cannot be
            // cleared here.
            s().update("questions", ContentValues().apply {
                put("stem", q.stem); put("stem_plain", plain); put("note", q.note)
                put("my_answer", q.myAnswer); put("correct_answer", q.correctAnswer)
                put("subject_id", q.subjectId); put("needs_review", if (q.needsReview) 1 else 0)
                put("updated_at", now()); q.difficulty?.let { put("difficulty", it) }
            }, "id = ?", arrayOf(q.id))
            // Reindexes with the new stem_plain inside the same transaction.
            indexSearchRow(q.id, plain)
            s().setTransactionSuccessful()
        } finally { s().endTransaction() }
    }

    /**
     * Writes the note without a transaction and refreshes updated_at, which changes
     * questionsFingerprint.
     */
    fun setNote(questionId: String, note: String) {
        s().update("questions",
            ContentValues().apply { put("note", note); put("updated_at", now()) }, "id = ?", arrayOf(questionId))
    }

    /**
     * Overwrites the cause list on every mistake record of the question, not only the newest one.
     */
    fun setCauses(questionId: String, causes: List<String>) = s().execSQL(
        "UPDATE mistake_records SET cause_tags_json = ? WHERE question_id = ?", arrayOf(Json.arrayToString(causes), questionId))

    /** Replace the knowledge points of a question; an empty list falls back to the default point. */
    fun setKps(questionId: String, subjectId: String, names: List<String>) {
        // Replaces all knowledge links and stored paths, whatever their source (manual, ai or
        // fallback), in one transaction.
        val db = s(); db.beginTransaction()
        try {
            db.delete("question_knowledge", "question_id = ?", arrayOf(questionId))
            db.delete("question_paths", "question_id = ?", arrayOf(questionId))
            if (names.isEmpty()) {
                putFallbackKp(questionId, subjectId)
            } else {
                names.distinct().forEach { name ->
                    putKp(questionId, name, subjectId)
                }
            }
            // Records a 'knowledge_changed' learning event with semantic_done and knowledge_done
            // already set to 1.
            db.execSQL("INSERT INTO learning_events(kind,source_id,semantic_done,knowledge_done,created_at)\n            VALUES('knowledge_changed',?,1,1,?)", arrayOf(questionId, now()))
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
    }

    /** Merge "a/b/c" knowledge paths into the question, creating missing points under the subject. */
    fun mergeKnowledgePaths(questionId: String, subjectId: String, paths: List<String>) {
        // Example: ['Math / Algebra / ', 'Solo', 'math/algebra'] parses to one path, [Math,
        // Algebra]. The trailing blank segment is dropped, 'Solo' has fewer than 2 segments, and
        // the third has the same normalized key as the first. At most 6 paths survive, each with 2
        // to 6 segments of at most 80 characters.
        val parsed = paths.mapNotNull { path ->
            val segments = path.split('/').map { it.trim() }.filter { it.isNotBlank() }
            segments.takeIf { it.size in 2..6 && it.all { segment -> segment.length <= 80 } }
        }.distinctBy { segments -> segments.joinToString("/") { normalizeKpName(it) } }.take(6)
        // The subject is read once for its stage, which every new point gets; an unknown subject
        // gives an empty stage.
        val subject = subject(subjectId)
        val created = now()
        s().beginTransaction()
        try {
            // Loaded once and extended as points are created, so later segments and paths in this
            // call find new points without another query.
            val kps = kps(subjectId).toMutableList()
            // Old AI and fallback links and paths are cleared only when there is something to
            // replace them; manual links always stay.
            if (parsed.isNotEmpty()) {
                s().delete("question_paths", "question_id=? AND source IN ('ai','fallback')", arrayOf(questionId))
                s().delete("question_knowledge", "question_id=? AND source IN ('ai','fallback')", arrayOf(questionId))
            }
            // For each path, the loop walks from the root down, matching existing points by parent
            // and normalized name and creating missing ones. parentId ends as the id of the leaf.
            parsed.forEachIndexed { index, segments ->
                var parentId: String? = null
                for (name in segments) {
                    val key = normalizeKpName(name)
                    // Both sides are compared through normalizeKpName, so 'Ａｌｇｅｂｒａ' and 'algebra '
                    // resolve to the same point.
                    var kp = kps.firstOrNull { it.parentId == parentId && normalizeKpName(it.name) == key }
                    if (kp == null) {
                        val stage = subject?.stage.orEmpty()
                        val id = uuid()
                        // New points get order_no 900 and custom_owner 'v4-ai', which sets them
                        // apart from the 'knowledge-tree' points made by putKp.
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
                // The path text is stored with ' / ' between segments, whatever spacing the input
                // had.
                s().execSQL(
                    "INSERT INTO question_paths(question_id,path,source,updated_at) VALUES(?,?,'ai',?)",
                    arrayOf(questionId, segments.joinToString(" / "), created))
                // The first path is the primary one.
                s().insertWithOnConflict("question_knowledge", null, ContentValues().apply {
                    // parentId is now the last segment's point. The first path gets weight 1.0 and
                    // each later one 0.5, and CONFLICT_IGNORE keeps any conflicting existing link,
                    // such as a manual one, with its original weight and source.
                    put("question_id", questionId); put("kp_id", parentId)
                    put("weight", if (index == 0) 1.0 else 0.5); put("source", "ai")
                }, SQLiteDatabase.CONFLICT_IGNORE)
            }
            // With no usable paths, existing links stay; the fallback point is added only when
            // none of the question's links reaches a leaf point.
            if (parsed.isEmpty()) {
                val leafExists = s().rawQuery("SELECT 1 FROM question_knowledge qk\n                    JOIN knowledge_points k ON k.id=qk.kp_id\n                    WHERE qk.question_id=? AND NOT EXISTS(\n                      SELECT 1 FROM knowledge_points child WHERE child.parent_id=k.id) LIMIT 1",
                    arrayOf(questionId)).use { it.moveToFirst() }
                if (!leafExists) putFallbackKp(questionId, subjectId)
            }
            // The learning event is logged even when no path was usable.
            s().execSQL("INSERT INTO learning_events(kind,source_id,semantic_done,knowledge_done,created_at)\n                VALUES('knowledge_changed',?,1,1,?)", arrayOf(questionId, created))
            s().setTransactionSuccessful()
        } finally { s().endTransaction() }
    }

    fun confirmUnderstood(actionId: String, questionIds: List<String>): Int {
        // Throws IllegalArgumentException for a blank action id or more than 10 questions, before
        // delegating.
        require(actionId.isNotBlank() && questionIds.size <= 10) { "Failed requirement." }
        return reviewFocus.confirmUnderstood(actionId, questionIds)
    }

    fun saveStudyCitations(messageId: String, citations: List<StudyCitation>) {
        s().beginTransaction(); try {
            // Only the first 10 citations are stored; CONFLICT_IGNORE leaves any conflicting
            // existing row as it was.
            citations.take(10).forEach { citation ->
                s().insertWithOnConflict("study_citations", null, ContentValues().apply {
                    put("message_id", messageId); put("question_id", citation.question.id)
                    put("path", citation.path); put("score", citation.score)
                }, SQLiteDatabase.CONFLICT_IGNORE)
            }
            s().setTransactionSuccessful()
        } finally { s().endTransaction() }
    }


    /**
     * Returns citations by descending score, dropping any whose question is missing or
     * soft-deleted; each kept row costs a full readQuestion.
     */
    fun studyCitations(messageId: String): List<StudyCitation> = s().rawQuery("SELECT question_id,path,score FROM study_citations WHERE message_id=? ORDER BY score DESC", arrayOf(messageId)).use { c -> buildList { while (c.moveToNext()) question(c.getString(0))?.takeIf { it.deletedAt == null }?.let { add(StudyCitation(it, c.getString(1), c.getDouble(2))) } } }

    /**
     * invalidateAi, when set, is called with the question id before the transaction starts. The
     * row itself stays, with deleted_at set and its AI tasks marked revoked, so restore can bring
     * it back.
     */
    fun softDelete(id: String) { invalidateAi?.invoke(id, null); s().beginTransaction(); try {
        s().execSQL("UPDATE ai_tasks SET revoked=1 WHERE question_id=?", arrayOf(id))
        s().update("questions", ContentValues().apply { put("deleted_at", now()); put("updated_at", now()) }, "id=?", arrayOf(id))
        // Cluster membership is dropped in the same transaction as the soft delete.
        clusters.detach(id); s().setTransactionSuccessful()
    } finally { s().endTransaction() } }

    /** 恢复误删：取消软删。 */
    fun restore(id: String) = s().let { db ->
        db.update("questions", ContentValues().apply { putNull("deleted_at"); put("updated_at", now()) }, "id=?", arrayOf(id))
        // Only deleted_at and updated_at change; revoked AI tasks and the cluster membership
        // removed by softDelete stay as they are.
        Unit
    }

    /**
     * Removes the question and every dependent row listed below in one transaction, after
     * notifying invalidateAi outside it; files on disk are not touched by this method.
     */
    fun hardDelete(id: String) { invalidateAi?.invoke(id, null); s().beginTransaction(); try {
        s().execSQL("DELETE FROM ai_tasks WHERE question_id=?", arrayOf(id))
        clusters.detach(id)
        s().delete("questions", "id=?", arrayOf(id))
        s().delete("mistake_records", "question_id=?", arrayOf(id))
        s().delete("image_assets", "question_id=?", arrayOf(id))
        s().delete("answers", "question_id=?", arrayOf(id))
        s().delete("review_cards", "question_id=?", arrayOf(id))
        s().delete("question_knowledge", "question_id=?", arrayOf(id))
        s().delete("question_paths","question_id=?",arrayOf(id))
        s().delete("question_diagrams","question_id=?",arrayOf(id))
        s().delete("question_tags", "question_id=?", arrayOf(id))
        s().delete("question_error_class", "question_id=?", arrayOf(id))
        s().setTransactionSuccessful()
    } finally { s().endTransaction() } }

    // ── image_assets ────────────────────────────────────────────────────────
    fun imagePaths(questionId: String, variant: String): List<String> = s().rawQuery("SELECT path FROM image_assets WHERE question_id=? AND variant=? ORDER BY figure_index", arrayOf(questionId, variant)).use { c -> buildList { while (c.moveToNext()) add(c.getString(0)) } }

    // ── question_diagrams（结构化题图）─────────────────────────────
    /** 题图原始 JSON；没有则空串。 */
    fun diagrams(questionId: String): String = s().rawQuery("SELECT data FROM question_diagrams WHERE question_id=?", arrayOf(questionId)).use { c -> if (c.moveToFirst()) c.getString(0) else "" }

    /** 写入题图：解析成功才替换，空白按空数组存；
     *  figure_count 由题图数与 figure 图片数一起定；要求题目未删除。 */
    fun saveDiagrams(questionId: String, raw: String) {
        // A blank input is stored as an empty array.
        val json = raw.ifBlank { "[]" }
        // Re-serialising through JSONArray throws JSONException for anything that is not a JSON
        // array, before the transaction starts.
        val n = org.json.JSONArray(json).toString()   // 统一成规范 JSON；非法直接抛
        // The diagram count is the size of DiagramSpec.parse's result, not the raw array length.
        val valid = DiagramSpec.parse(n).size          // 按解析结果计题图数
        s().beginTransaction(); try {
            // require throws IllegalArgumentException for a missing or soft-deleted question,
            // ending the transaction without a commit.
            val alive = s().rawQuery("SELECT 1 FROM questions WHERE id=? AND deleted_at IS NULL", arrayOf(questionId)).use { it.moveToFirst() }
            require(alive) { "题目已删除或不存在，无法保存题图" }
            // INSERT OR REPLACE keeps one diagrams row per question, replacing the earlier JSON.
            s().execSQL("INSERT OR REPLACE INTO question_diagrams(question_id,data) VALUES(?,?)", arrayOf(questionId, n))
            // Example: 2 parsed diagrams and 1 figure image give figure_count 3. Figure images are
            // counted live, so the count includes those inserted earlier in saveQuestion's
            // transaction.
            s().execSQL("UPDATE questions SET figure_count=?+" +
                "(SELECT COUNT(*) FROM image_assets WHERE question_id=? AND variant='figure'),updated_at=? WHERE id=?",
                arrayOf(valid, questionId, now(), questionId))
            s().setTransactionSuccessful()
        } finally { s().endTransaction() }
    }

    /**
     * 学情分析的数据入口：从 SQLite 按时间/学科检索未删除的题目；
     * [limit] 限制条数，最新的在前。
     */
    fun questionsForAnalysis(since: Long? = null, subjectId: String? = null, limit: Int = 300): List<Question> {
        // Soft-deleted questions are always excluded.
        val conds = mutableListOf("q.deleted_at IS NULL")
        val args = mutableListOf<String>()
        since?.let { conds += "q.created_at >= ?"; args += it.toString() }
        subjectId?.let { conds += "q.subject_id = ?"; args += it }
        // limit is inlined as an integer, while since and subjectId are bound; since compares
        // against created_at inclusively.
        val sql = "SELECT q.* FROM questions q WHERE ${conds.joinToString(" AND ")} ORDER BY q.created_at DESC LIMIT $limit"
        // Each row goes through readQuestion, with its extra queries for every question.
        return s().rawQuery(sql, args.toTypedArray()).use { c -> buildList { while (c.moveToNext()) add(readQuestion(c)) } }
    }

    // ── answers ─────────────────────────────────────────────────────────────
    fun answers(questionId: String): List<AnswerRow> = s().rawQuery("SELECT * FROM answers WHERE question_id=? ORDER BY created_at DESC", arrayOf(questionId)).use { c -> buildList { while (c.moveToNext()) add(readAnswer(c)) } }
    /**
     * Picks the preferred answer, or else the newest one, since answers() sorts by created_at
     * descending; it queries twice when nothing is preferred.
     */
    fun preferredAnswer(questionId: String): AnswerRow? = answers(questionId).firstOrNull { it.isPreferred } ?: answers(questionId).firstOrNull()
    private fun readAnswer(c: Cursor) = AnswerRow(c.str("id"), c.str("question_id"), c.str("source"), c.str("final_answer"), c.str("steps_json"), c.str("key_points_json"), c.str("pitfalls_json"), c.str("confidence"), c.int_("version"), c.bool("is_preferred"), c.strOrNull("provider_id"), c.strOrNull("model_id"), c.int_("tokens_in"), c.int_("tokens_out"), c.str("status"), c.long_("created_at"))

    fun saveAnswer(questionId: String, source: String, finalAnswer: String, stepsJson: String, keyPointsJson: String, pitfallsJson: String, confidence: String, providerId: String? = null, modelId: String? = null, tokensIn: Int = 0, tokensOut: Int = 0, status: String = "done"): AnswerRow {
        // version is one more than the highest stored version for the question, so the first
        // answer gets 1.
        val version = (answers(questionId).maxOfOrNull { it.version } ?: 0) + 1
        val id = uuid()
        s().beginTransaction()
        try {
            // A finished answer becomes the only preferred one. Partial or failed answers are
            // stored as not preferred and leave the current preferred answer as it is.
            if (status == "done") s().update("answers", ContentValues().apply { put("is_preferred", 0) }, "question_id=?", arrayOf(questionId))
            s().insert("answers", null, ContentValues().apply { put("id", id); put("question_id", questionId); put("source", source); put("final_answer", finalAnswer); put("steps_json", stepsJson); put("key_points_json", keyPointsJson); put("pitfalls_json", pitfallsJson); put("confidence", confidence); put("version", version); put("is_preferred", if (status == "done") 1 else 0); providerId?.let { put("provider_id", it) }; modelId?.let { put("model_id", it) }; put("tokens_in", tokensIn); put("tokens_out", tokensOut); put("status", status); put("created_at", now()) })
            // answer_state follows the new answer's status: 'failed' and 'partial' copy through,
            // and any other status sets 'ready'.
            s().update("questions", ContentValues().apply { put("answer_state", when (status) { "failed" -> "failed"; "partial" -> "partial"; else -> "ready" }) }, "id=?", arrayOf(questionId))
            s().setTransactionSuccessful()
        } finally { s().endTransaction() }
        // Returns the first row of answers(), which is ordered newest first.
        return answers(questionId).first()
    }
    /**
     * Clears the flag on every answer of the question, then sets it on answerId.
     */
    fun setPreferredAnswer(questionId: String, answerId: String) { s().update("answers", ContentValues().apply { put("is_preferred", 0) }, "question_id=?", arrayOf(questionId)); s().update("answers", ContentValues().apply { put("is_preferred", 1) }, "id=?", arrayOf(answerId)) }

    // ── review ──────────────────────────────────────────────────────────────
    fun card(questionId: String): ReviewCard? = s().rawQuery("SELECT * FROM review_cards WHERE question_id=?", arrayOf(questionId)).use { c -> if (c.moveToFirst()) readCard(c) else null }
    private fun readCard(c: Cursor) = ReviewCard(c.str("question_id"), c.int_("mastery"), c.int_("interval_idx"), c.long_("due_at"), c.longOrNull("last_reviewed_at"), c.int_("review_count"), c.int_("right_count"), c.int_("wrong_count"), c.int_("streak"), c.bool("pinned_today"), c.bool("suspended"))
    /**
     * Lists due questions, or every live question with an unsuspended card when includeFuture is
     * set.
     */
    fun dueCards(limit: Int = 50, includeFuture: Boolean = false): List<Question> {
        val ts = now()
        // The current time and the limit are inlined as numbers; suspended cards never appear.
        val where = if (includeFuture) "q.deleted_at IS NULL AND r.suspended=0" else "q.deleted_at IS NULL AND r.suspended=0 AND r.due_at<=$ts"
        // Cards due by now come first, because the comparison is 1 for them, then the earliest
        // due, then the lowest mastery. Even with includeFuture, cards due yesterday and today
        // come before one due tomorrow.
        return s().rawQuery("SELECT q.* FROM questions q JOIN review_cards r ON r.question_id=q.id WHERE $where ORDER BY (r.due_at<=$ts) DESC, r.due_at ASC, r.mastery ASC LIMIT $limit", null).use { c -> buildList { while (c.moveToNext()) add(readQuestion(c)) } }
    }
    /**
     * Counts units due up to now, as reviewFocus.dueCount defines them.
     */
    fun dueCount(): Int = dueUnitCount(now())

    private fun dueUnitCount(before: Long): Int = reviewFocus.dueCount(before)

    /**
     * Overdue means due before today started: the bound is one millisecond before
     * Dates.startOfDay().
     */
    fun overdueCount(): Int = dueUnitCount(Dates.startOfDay() - 1)

    /**
     * Days for interval step idx under the given intensity, as ReviewSchedule.days defines them.
     */
    fun intervalDays(intensity: String, idx: Int): Int = ReviewSchedule.days(intensity, idx)
    /**
     * Returns null without writing anything when the question has no review card.
     */
    fun grade(questionId: String, correct: Boolean, peeked: Boolean = false, sessionId: String? = null): ReviewCard? {
        val before = card(questionId) ?: return null
        val ts = now()
        s().beginTransaction()
        try {
            // reviewFocus.grade runs first inside this transaction; the card is re-read afterwards
            // so `after` holds whatever mastery it wrote.
            reviewFocus.grade(questionId, correct, sessionId)
            val after = card(questionId)?.mastery ?: before.mastery
            // Counters are written from the `before` snapshot. review_count and the right or wrong
            // count rise by one, and streak grows on a right answer and resets to 0 on a wrong
            // one.
            s().update("review_cards", ContentValues().apply {
                put("last_reviewed_at", ts)
                put("review_count", before.reviewCount + 1)
                if (correct) put("right_count",before.rightCount+1) else put("wrong_count",before.wrongCount+1)
                put("streak", if (correct) before.streak + 1 else 0)
            }, "question_id=?", arrayOf(questionId))
            // A wrong answer in review also appends a mistake record with no causes and source
            // 'review', raising the wrong count by one.
            if (!correct) s().insert("mistake_records", null, ContentValues().apply { put("id", uuid()); put("question_id", questionId); put("wrong_at", ts); put("cause_tags_json", "[]"); put("source_type", "review"); put("count_adj", 1) })
            // 当日统计：记一次复习及其结果与复习后的掌握度
            bumpDaily(GradeUpdate(correct, after))
            s().setTransactionSuccessful()
        } finally { s().endTransaction() }
        // Achievements are checked after the commit, and the card returned is read fresh after
        // both steps.
        checkAchievements()
        return card(questionId)
    }


    /**
     * Mastery is set by reviewFocus, then achievements are checked again, since mastered cards
     * feed mastered_10.
     */
    fun markMastered(questionId: String, sessionId: String? = null) {
        reviewFocus.setMastered(questionId, true, sessionId)
        checkAchievements()
    }

    /**
     * Unlike markMastered, no achievement check follows.
     */
    fun unmarkMastered(questionId: String) {
        reviewFocus.setMastered(questionId, false)
    }

    /**
     * Only flips the pinned_today flag, which readCard reads back.
     */
    fun setPinnedToday(questionId: String, pinned: Boolean) {
        s().update("review_cards", ContentValues().apply { put("pinned_today", if (pinned) 1 else 0) }, "question_id = ?", arrayOf(questionId))
    }

    /**
     * A suspended card is left out of dueCards.
     */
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
        // The id is made first because the session row and the reviewFocus snapshot are both keyed
        // by it.
        val id = uuid()
        s().beginTransaction()
        try {
            s().insertOrThrow("review_sessions", null, ContentValues().apply {
                put("id", id)
                put("started_at", now())
                // total and question_ids first hold the list as given, duplicates included;
                // prepareReviewSession rewrites both with the frozen queue before the commit.
                put("total", questionIds.size)
                put("question_ids", questionIds.joinToString(","))
                put("self_paced", if (selfPaced) 1 else 0)
            })
            // The snapshot is taken from the distinct ids, in first-seen order.
            reviewFocus.capture(
                session = id,
                ids = questionIds.distinct(),
                includeFuture = includeFuture,
            )
            // Runs inside this transaction, so the session row, the snapshot and the rewritten
            // queue commit together.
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
        // Reading the queues and creating the session all happen in one transaction.
        s().beginTransaction()
        try {
            val unit = settings.getAvgSecondsPerQuestion()
            val cap = settings.getMaxPerClassPerDay()
            // The normal queue uses the daily minute budget, the per-class cap and the seconds per
            // question from settings.
            val scheduledQueue = reviewQueue(
                budgetMinutes = settings.getDailyReviewMinutes(),
                maxPerClass = cap,
                avgSecondsPerQuestion = unit,
            )
            // With nothing scheduled, the fallback passes budget 0 together with includeFuture and
            // selfPaced to reviewFocus.plan.
            val queue = scheduledQueue.ifEmpty {
                reviewQueue(
                    budgetMinutes = 0,
                    maxPerClass = cap,
                    avgSecondsPerQuestion = unit,
                    includeFuture = true,
                    selfPaced = true,
                )
            }
            // An empty string tells the caller there is nothing to review; the empty transaction
            // still commits.
            val sessionId = if (queue.isEmpty()) {
                ""
            } else {
                // includeFuture and selfPaced are true exactly when the fallback queue was used.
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
        // Runs as its own transaction, or nested inside startReviewSession's.
        s().beginTransaction()
        try {
            // An unknown session returns an empty list without changing anything.
            val session = reviewSession(sessionId) ?: return emptyList()
            // Answered ids come from review_items in insertion order, with duplicates removed.
            val recorded = s().rawQuery(
                "SELECT question_id FROM review_items WHERE session_id=? ORDER BY rowid",
                arrayOf(sessionId),
            ).use { c -> buildList<String> { while (c.moveToNext()) add(c.getString(0)) }
            }.distinct()
            // Example: stored queue [a,b,c,d] with review_items for b and then a gives protected
            // [b,a] and unresolved [c,d]. With no review_items yet, the first done_count ids of
            // the stored queue count as answered instead.
            val protectedIds = recorded.ifEmpty { session.questionIds.take(session.done) }
            val unresolved = session.questionIds.filterNot { it in protectedIds }
            // A queue with everything answered freezes nothing; only a session stored with no ids
            // at all takes the current review queue.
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
            // The snapshot is captured at most once per session, so resuming keeps the first
            // capture instead of planning again.
            val hasSnapshot = s().rawQuery(
                "SELECT 1 FROM review_session_targets WHERE session_id=? LIMIT 1",
                arrayOf(sessionId),
            ).use { it.moveToFirst() }
            if (!hasSnapshot && toFreeze.isNotEmpty()) {
                reviewFocus.capture(sessionId, toFreeze)
            }
            // The remaining queue comes from reviewFocus.resumable, given the ids that were to be
            // frozen.
            val canonical = reviewFocus.resumable(sessionId, toFreeze)
            // Answered ids keep their place at the front, and question_ids and total are rewritten
            // to this final list.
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
            // Only the remaining questions are returned, skipping ids that have no questions row.
            return canonical.mapNotNull { question(it) }
        } finally {
            s().endTransaction()
        }
    }

    /**
     * Returns null for an unknown id; question_ids is parsed by questionIdsOf.
     */
    fun reviewSession(id: String): ReviewSessionRow? {
        val cursor = s().rawQuery("SELECT * FROM review_sessions WHERE id = ?", arrayOf(id))
        return cursor.use {
            if (!it.moveToFirst()) return null
            ReviewSessionRow(
                it.str("id"),
                it.long_("started_at"),
                it.longOrNull("finished_at"),
                it.int_("total"),
                it.int_("done_count"),
                it.int_("right_count"),
                it.int_("wrong_count"),
                it.int_("skipped_count"),
                questionIdsOf(it),
            )
        }
    }

    /**
     * Reads only the stored queue; an unknown session gives an empty list.
     */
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
     * Splits the comma list, trimming and dropping blanks; a missing column or null value gives an
     * empty list. Example: 'a, b,,c' gives [a, b, c].
     */
    private fun questionIdsOf(c: android.database.Cursor): List<String> =
        runCatching { c.strOrNull("question_ids") }.getOrNull()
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
            // A second call for the same question in a session commits an empty transaction and
            // returns, so counters rise once per question.
            val already = s().rawQuery(
                "SELECT 1 FROM review_items WHERE session_id=? AND question_id=? LIMIT 1",
                arrayOf(sessionId, questionId),
            ).use { it.moveToFirst() }
            if (already) {
                s().setTransactionSuccessful()
                return
            }
            // Re-check the run's allowance inside the item transaction.
            reviewFocus.requireAllowance(sessionId)
            // The activity record and the item row share this transaction.
            reviewFocus.recordActivity(sessionId, questionId)
            // insertOrThrow turns a constraint failure into an exception that rolls back the
            // activity recorded above.
            s().insertOrThrow("review_items", null, ContentValues().apply {
                put("id", uuid())
                put("session_id", sessionId)
                put("question_id", questionId)
                put("result", result); put("mastery_before", before); put("mastery_after", after)
                put("peeked_answer", if (peeked) 1 else 0); put("time_spent_ms", ms)
            })
            // Any result other than 'skipped' or 'right' counts as wrong.
            val col = when (result) { "skipped" -> "skipped_count"; "right" -> "right_count"; else -> "wrong_count" }
            // col is always one of three fixed column names, so building the SQL with it inserts
            // no caller text.
            s().execSQL("UPDATE review_sessions SET done_count = done_count + 1, $col = $col + 1 WHERE id = ?", arrayOf(sessionId))
            s().setTransactionSuccessful()
        } finally {
            s().endTransaction()
        }
    }

    /**
     * Stamps finished_at without a transaction, then updates the daily streak and the
     * achievements.
     */
    fun finishReviewSession(sessionId: String) {
        s().update("review_sessions", ContentValues().apply { put("finished_at", now()) }, "id = ?", arrayOf(sessionId))
        bumpStreakIfNeeded()
        checkAchievements()
    }

    /**
     * Most recently started review session that was never finished, or null.
     */
    fun unfinishedReviewSession(): ReviewSessionRow? = s().rawQuery(
        "SELECT * FROM review_sessions WHERE finished_at IS NULL ORDER BY started_at DESC LIMIT 1", null,
    ).use {
        // Picks the most recently started session with no finished_at; older unfinished ones are
        // not returned.
        if (!it.moveToFirst()) null
        else ReviewSessionRow(
            it.str("id"), it.long_("started_at"), it.longOrNull("finished_at"),
            it.int_("total"), it.int_("done_count"), it.int_("right_count"), it.int_("wrong_count"), it.int_("skipped_count"),
            questionIdsOf(it),
        )
    }

    /**
     * Updates the study streak at most once per day key.
     */
    private fun bumpStreakIfNeeded() {
        val today = Dates.dayKey()
        val last = settings.getString("lastStudyDay", "")
        // Today is already counted, so a second finished session adds nothing.
        if (last == today) return
        val yesterday = Dates.dayKey(Dates.addDays(now(), -1))
        // Example: if the last study day is yesterday with streak 4, the streak becomes 5; any
        // older or empty day restarts it at 1.
        val streak = if (last == yesterday) settings.getInt("studyStreak", 0) + 1 else 1
        settings.putInt("studyStreak", streak)
        settings.putString("lastStudyDay", today)
        // longestStreak keeps the highest streak ever stored.
        settings.putInt("longestStreak", maxOf(streak, settings.getInt("longestStreak", 0)))
    }

    fun streak(): Int = settings.getInt("studyStreak", 0)

    /**
     * Reads today's daily statistics, lets [block] change them and writes
     * the row back.
     */
    private fun bumpDaily(block: (DailyDraft) -> Unit) {
        // Keyed by Dates.dayKey(), so all writes on one day go to one row.
        val today = Dates.dayKey()
        // A day without a row starts from all zeros.
        val draft = DailyDraft()
        s().rawQuery("SELECT * FROM daily_stats WHERE date = ?", arrayOf(today)).use { c ->
            if (c.moveToFirst()) {
                draft.added = c.int_("added"); draft.reviewed = c.int_("reviewed"); draft.correct = c.int_("correct")
                draft.practice = c.int_("answered_practice"); draft.masterySum = c.int_("mastery_sum")
                draft.minutes = c.int_("minutes_spent")
            }
        }
        // The block changes the draft in memory only; nothing is written until it returns.
        block(draft)
        val cv = ContentValues().apply {
            put("date", today)
            put("added", draft.added); put("reviewed", draft.reviewed); put("correct", draft.correct)
            put("answered_practice", draft.practice); put("mastery_sum", draft.masterySum)
            put("minutes_spent", draft.minutes)
        }
        // CONFLICT_REPLACE writes the whole row back, so every column is rewritten from the draft,
        // not only the changed ones.
        s().insertWithOnConflict("daily_stats", null, cv, SQLiteDatabase.CONFLICT_REPLACE)
    }

    // Counts one practice answer in today's statistics.
    fun bumpPracticeStat(correct: Boolean) { bumpDaily { draft -> draft.practice += 1; if (correct) draft.correct += 1 } }

    /**
     * With days=7 the range starts at the day key of now minus 6 days, so it covers today and the
     * six days before; days without a row are absent.
     */
    fun dailyStats(days: Int = 7): List<DailyStatRow> = s().rawQuery(
        "SELECT * FROM daily_stats WHERE date >= ? ORDER BY date", arrayOf(Dates.dayKey(Dates.addDays(now(), -days + 1))),
    ).use { c ->
        generateSequence { if (c.moveToNext()) DailyStatRow(c.str("date"), c.int_("added"), c.int_("reviewed"), c.int_("correct"), c.int_("answered_practice"), c.int_("mastery_sum"), c.int_("minutes_spent")) else null }.toList()
    }



    fun snapshot(): Snapshot {
        val t = now()
        val d7s = Dates.addDays(t, -7)
        val d14s = Dates.addDays(t, -14)
        val d30s = Dates.addDays(t, -30)
        // Index = mastery level 0–4; a level outside that range is clamped to 0 or 4.
        val levels = IntArray(5)
        s().rawQuery(
            "SELECT mastery, COUNT(*) c FROM review_cards r JOIN questions q ON q.id=r.question_id WHERE q.deleted_at IS NULL GROUP BY mastery",
            null,
        ).use { c -> while (c.moveToNext()) levels[c.getInt(0).coerceIn(0, 4)] = c.getInt(1) }
        // Counts live questions created at or after ts.
        fun addedSince(ts: Long): Int = s().rawQuery(
            "SELECT COUNT(*) FROM questions WHERE deleted_at IS NULL AND created_at >= ?", arrayOf(ts.toString()),
        ).use { c -> if (c.moveToFirst()) c.getInt(0) else 0 }
        // Sums daily_stats rows whose day key is on or after the day of ts, so the seven-day
        // figures cover the day seven days back through today.
        fun reviewedSince(ts: Long): Int = s().rawQuery(
            "SELECT COALESCE(SUM(reviewed),0) FROM daily_stats WHERE date >= ?", arrayOf(Dates.dayKey(ts)),
        ).use { c -> if (c.moveToFirst()) c.getInt(0) else 0 }
        fun correctSince(ts: Long): Int = s().rawQuery(
            "SELECT COALESCE(SUM(correct),0) FROM daily_stats WHERE date >= ?", arrayOf(Dates.dayKey(ts)),
        ).use { c -> if (c.moveToFirst()) c.getInt(0) else 0 }
        val week = reviewedSince(d7s)
        val correct7 = correctSince(d7s)
        // wrong7 is reviews minus correct answers, floored at 0. overdue and totalQuestions come
        // from overdueCount and countQuestions, and topWp from the titles of the first three
        // active weak points.
        return Snapshot(
            added7 = addedSince(d7s),
            added14 = addedSince(d14s),
            added30 = addedSince(d30s),
            reviewed7 = week,
            correct7 = correct7,
            wrong7 = (week - correct7).coerceAtLeast(0),
            masteryDist = levels,
            streak = streak(),
            overdue = overdueCount(),
            totalQuestions = countQuestions(),
            topWp = weakPoints().take(3).map { it.title },
        )
    }

    /**
     * The latest chat of kind 'question' for the question, by updated_at, or null.
     */
    fun sessionForQuestion(questionId: String): ChatSession? = s().rawQuery(
        "SELECT * FROM chat_sessions WHERE question_id = ? AND kind = 'question' ORDER BY updated_at DESC LIMIT 1",
        arrayOf(questionId),
    ).use { c -> if (c.moveToFirst()) readSession(c) else null }

    fun createSession(
        questionId: String?,
        kind: String,
        mode: String? = null,
        title: String = "",
        snapshotJson: String? = null,
        personaId: String? = null,
    ): ChatSession {
        val id = uuid()
        val t = now()
        // The primary provider, or else the first enabled one, is stored on the session with its
        // default model; with none configured, both columns stay unset.
        val p = primaryProvider()
        s().insert("chat_sessions", null, ContentValues().apply {
            put("id", id)
            if (questionId != null) put("question_id", questionId)
            put("kind", kind)
            if (mode != null) put("mode", mode)
            // Companion sessions always get a persona id, 'companion-default' when none is passed;
            // other kinds never store one.
            if (kind == "companion") put("persona_id", personaId ?: "companion-default")
            put("title", title)
            put("created_at", t)
            put("updated_at", t)
            if (snapshotJson != null) put("context_snapshot_json", snapshotJson)
            if (p != null) {
                put("provider_id", p.id)
                put("model_id", p.defaultModel)
            }
        })
        // Re-read so the returned object reflects the stored row, including columns not set here
        // such as the counters.
        return session(id)!!
    }

    fun session(id: String): ChatSession? = s().rawQuery("SELECT * FROM chat_sessions WHERE id = ?", arrayOf(id))
        .use { c -> if (c.moveToFirst()) readSession(c) else null }

    /**
     * messages_count and tokens_total are the counters that appendMessage and deleteMessage keep
     * in step.
     */
    private fun readSession(c: Cursor) = ChatSession(
        c.str("id"), c.strOrNull("question_id"), c.str("kind"), c.strOrNull("mode"),
        c.strOrNull("provider_id"), c.strOrNull("model_id"), c.str("title"),
        c.strOrNull("context_snapshot_json"), c.int_("messages_count"), c.int_("tokens_total"),
        c.bool("safety_flag"), c.long_("created_at"), c.long_("updated_at"), c.strOrNull("persona_id"),
    )

    /**
     * COALESCE treats a companion session with no persona id as 'companion-default', so such rows
     * belong to the default persona. When no session matches, a new one is created and returned.
     */
    fun companionSession(personaId: String = personas.active().id): ChatSession = s().rawQuery(
        "SELECT * FROM chat_sessions WHERE kind='companion' AND COALESCE(persona_id,?)=?\n" +
            "                ORDER BY updated_at DESC, created_at DESC, rowid DESC LIMIT 1",
        arrayOf("companion-default", personaId),
    ).use { c -> if (c.moveToFirst()) readSession(c) else null } ?: createSession(
        null,
        "companion",
        title = "学习伙伴",
        personaId = personaId,
    )

    /**
     * Uses the same persona rule as companionSession, returning every matching id.
     */
    fun companionSessionIds(personaId: String): Set<String> = s().rawQuery(
        "SELECT id FROM chat_sessions WHERE kind='companion' AND COALESCE(persona_id,?)=?",
        arrayOf("companion-default", personaId),
    ).use { c -> buildSet { while (c.moveToNext()) add(c.getString(0)) } }

    /**
     * Messages come oldest first, and decodeChat is applied to every row's content whatever the
     * session kind.
     */
    fun messages(sessionId: String): List<ChatMessage> = s().rawQuery(
        "SELECT * FROM chat_messages WHERE session_id = ? ORDER BY created_at", arrayOf(sessionId),
    ).use { c ->
        buildList {
            while (c.moveToNext()) add(
                ChatMessage(
                    c.str("id"), c.str("session_id"), c.str("role"),
                    decodeChat(c.str("content")), c.str("status"), c.long_("created_at"),
                ),
            )
        }
    }

    fun appendMessage(
        sessionId: String,
        role: String,
        content: String,
        tokensIn: Int = 0,
        tokensOut: Int = 0,
        status: String = "done",
    ): ChatMessage {
        val id = uuid()
        val t = now()
        s().beginTransaction()
        try {
            s().insert("chat_messages", null, ContentValues().apply {
                put("id", id)
                put("session_id", sessionId)
                put("role", role)
                // Only companion sessions store encoded content; the session is looked up inside
                // the transaction for each message.
                put("content", if (session(sessionId)?.kind == "companion") encodeCompanionChat(content) else content)
                put("tokens_in", tokensIn)
                put("tokens_out", tokensOut)
                put("status", status)
                put("created_at", t)
            })
            // The session's updated_at, message count and token total move with each insert, in
            // the same transaction.
            s().execSQL(
                "UPDATE chat_sessions SET updated_at=?, messages_count=messages_count+1, tokens_total=tokens_total+? WHERE id=?",
                arrayOf(t, tokensIn + tokensOut, sessionId),
            )
            s().setTransactionSuccessful()
        } finally {
            s().endTransaction()
        }
        // Only finished messages reach the observer; its failures are ignored.
        if (status == "done") {
            // The observer gets the plain content and runs after the commit; an exception from it
            // is dropped.
            runCatching { messageObserver?.invoke(id, sessionId, role, content, t) }
        }
        // The returned message holds the plain content, not the stored encoded form.
        return ChatMessage(id, sessionId, role, content, status, t)
    }

    /** Removes one message with its citations, revokes its session's AI tasks and updates the session counters. */
    fun deleteMessage(id: String) {
        // The session is looked up before the transaction so invalidateAi can be told outside it.
        val sessionId = s().rawQuery("SELECT session_id FROM chat_messages WHERE id=?", arrayOf(id))
            .use { c -> if (c.moveToFirst()) c.getString(0) else null }
        // invalidateAi receives the session id with a null question id.
        if (sessionId != null) invalidateAi?.invoke(null, sessionId)
        s().beginTransaction()
        try {
            // The token total is read inside the transaction, before the row is deleted, so it can
            // be subtracted from the session.
            val meta = s().rawQuery(
                "SELECT session_id,tokens_in+tokens_out FROM chat_messages WHERE id=?",
                arrayOf(id),
            ).use { c -> if (c.moveToFirst()) c.getString(0) to c.getInt(1) else null }
            // The message's citations are removed in the same transaction as the message.
            s().delete("study_citations", "message_id=?", arrayOf(id))
            // Every AI task of the session is revoked and its payload blanked, not only tasks tied
            // to this message.
            if (sessionId != null) s().execSQL(
                "UPDATE ai_tasks SET revoked=1,encrypted_payload='' WHERE session_id=?",
                arrayOf(sessionId),
            )
            s().delete("chat_messages", "id=?", arrayOf(id))
            // Marks any 'chat_saved' learning event for the message as having its memory step
            // done.
            s().execSQL(
                "UPDATE learning_events SET memory_done=1 WHERE kind='chat_saved' AND source_id=?",
                arrayOf(id),
            )
            // MAX(0, …) keeps the counters from going below zero; nothing is adjusted when the
            // message did not exist.
            if (meta != null) s().execSQL(
                "UPDATE chat_sessions SET messages_count=MAX(0,messages_count-1),\n                tokens_total=MAX(0,tokens_total-?) WHERE id=?",
                arrayOf(meta.second, meta.first),
            )
            s().setTransactionSuccessful()
        } finally {
            s().endTransaction()
        }
    }

    /**
     * Re-encodes stored companion messages in one transaction; rows whose content already starts
     * with the 'vaultchat:v1:' prefix are left alone.
     */
    fun protectCompanionHistory() {
        s().beginTransaction()
        try {
            s().rawQuery(
                "SELECT m.id,m.content FROM chat_messages m JOIN chat_sessions c ON c.id=m.session_id\n" +
                    "                WHERE c.kind='companion' AND m.content NOT LIKE 'vaultchat:v1:%'",
                null,
            ).use { c ->
                while (c.moveToNext()) s().update(
                    "chat_messages",
                    ContentValues().apply { put("content", encodeCompanionChat(c.getString(1))) },
                    "id=?",
                    arrayOf(c.getString(0)),
                )
            }
            s().setTransactionSuccessful()
        } finally {
            s().endTransaction()
        }
    }

    /** Deletes every companion session with its messages, citations and AI tasks. */
    fun clearCompanionHistory() {
        // invalidateAi is told about each companion session before any rows are removed.
        s().rawQuery("SELECT id FROM chat_sessions WHERE kind='companion'", null)
            .use { c -> while (c.moveToNext()) invalidateAi?.invoke(null, c.getString(0)) }
        // Child tables go first because each WHERE reads chat_sessions, which is cleared last.
        s().execSQL("DELETE FROM ai_tasks WHERE session_id IN (SELECT id FROM chat_sessions WHERE kind='companion')")
        s().execSQL(
            "DELETE FROM study_citations WHERE message_id IN (SELECT id FROM chat_messages WHERE session_id IN (SELECT id FROM chat_sessions WHERE kind='companion'))",
        )
        s().delete("chat_messages", "session_id IN (SELECT id FROM chat_sessions WHERE kind='companion')", null)
        s().delete("chat_sessions", "kind='companion'", null)
    }

    /**
     * Sets the flag to 1; no method of this class clears it.
     */
    fun setSafetyFlag(sessionId: String) {
        s().update("chat_sessions", ContentValues().apply { put("safety_flag", 1) }, "id = ?", arrayOf(sessionId))
    }

    /**
     * Counts messages across all companion sessions and personas.
     */
    fun companionMessageCount(): Int = s().rawQuery(
        "SELECT COUNT(*) FROM chat_messages m JOIN chat_sessions s ON s.id=m.session_id WHERE s.kind='companion'",
        null,
    ).use { c -> if (c.moveToFirst()) c.getInt(0) else 0 }

    // ===== AI providers =====
    fun providers(): List<ProviderConfig> = s().rawQuery(
        "SELECT * FROM providers ORDER BY is_primary DESC, created_at", null,
    ).use { c -> buildList { while (c.moveToNext()) add(readProvider(c)) } }


/** 简易数据访问层，所有方法同步。 */

    // ---------- Provider ----------
    private fun readProvider(c: Cursor) = ProviderConfig(
        id = c.str("id"), templateId = c.str("template_id"), displayName = c.str("display_name"),
        protocol = c.str("protocol"), baseUrl = c.str("base_url"), keyAlias = c.str("key_alias"),
        enabled = c.bool("enabled"), isPrimary = c.bool("is_primary"), isBackup = c.bool("is_backup"),
        defaultModel = c.str("default_model"), lastTestAt = c.longOrNull("last_test_at"),
        lastTestResult = c.strOrNull("last_test_result"), createdAt = c.long_("created_at"),
        // 这些列可能不存在，读取失败时取默认值
        modelId = runCatching { c.str("model_id") }.getOrDefault(""),
        visionModelId = runCatching { c.str("vision_model_id") }.getOrDefault(""),
        textModelId = runCatching { c.str("text_model_id") }.getOrDefault(""),
        advanced = AdvancedOptions.fromJson(runCatching { c.strOrNull("advanced_json") }.getOrNull()),
    )

    fun provider(id: String): ProviderConfig? {
        val c = s().rawQuery("SELECT * FROM providers WHERE id = ?", arrayOf(id))
        c.use { cur -> return if (cur.moveToFirst()) readProvider(cur) else null }
    }

    /**
     * Prefers the primary provider; with none, returns the first enabled one in providers() order,
     * querying providers() a second time.
     */
    fun primaryProvider(): ProviderConfig? =
        providers().firstOrNull { it.isPrimary } ?: providers().firstOrNull { it.enabled }

    /** defaultModel 为空时以 modelId 兜底。 */
    fun upsertProvider(p: ProviderConfig) {
        val def = if (p.defaultModel.isNotBlank()) p.defaultModel else p.modelId
        s().beginTransaction()
        try {
            // Saving a primary provider first clears the flag on all rows, so the saved one is the
            // only primary afterwards.
            if (p.isPrimary) s().update("providers", ContentValues().apply { put("is_primary", 0) }, null, null)
            val cv = ContentValues().apply {
                put("id", p.id); put("template_id", p.templateId); put("display_name", p.displayName)
                put("protocol", p.protocol); put("base_url", p.baseUrl); put("key_alias", p.keyAlias)
                put("enabled", if (p.enabled) 1 else 0); put("is_primary", if (p.isPrimary) 1 else 0)
                put("is_backup", if (p.isBackup) 1 else 0); put("default_model", def)
                put("last_test_at", p.lastTestAt); put("last_test_result", p.lastTestResult)
                // A createdAt of 0 is treated as new and stamped with the current time.
                put("created_at", if (p.createdAt != 0L) p.createdAt else now())
                put("model_id", p.modelId); put("vision_model_id", p.visionModelId)
                put("text_model_id", p.textModelId); put("advanced_json", p.advanced.toJson())
            }
            // CONFLICT_REPLACE turns the insert into an overwrite when it conflicts with an
            // existing row.
            s().insertWithOnConflict("providers", null, cv, SQLiteDatabase.CONFLICT_REPLACE)
            s().setTransactionSuccessful()
        } finally { s().endTransaction() }
    }

    /**
     * Model bindings pointing at the provider are removed too, in two statements without a
     * transaction.
     */
    fun deleteProvider(id: String) {
        s().delete("providers", "id = ?", arrayOf(id))
        s().delete("model_bindings", "provider_id = ?", arrayOf(id))
    }

    fun hasProvider(): Boolean = providers().isNotEmpty()

    // ---------- 配置导入导出（不含 Key） ----------
    /** 导出全部配置（含能力绑定）为 JSON 文本，不包含任何 API Key。 */
    fun exportProviderJson(): String {
        // Each provider's key alias and last test fields are left out; only settings and bindings
        // are exported.
        val arr = JSONArray()
        providers().forEach { p ->
            val adv = org.json.JSONObject(p.advanced.toJson())
            arr.put(
                org.json.JSONObject()
                    .put("id", p.id).put("templateId", p.templateId)
                    .put("displayName", p.displayName).put("protocol", p.protocol)
                    .put("baseUrl", p.baseUrl).put("defaultModel", p.defaultModel)
                    .put("modelId", p.modelId).put("visionModelId", p.visionModelId)
                    .put("textModelId", p.textModelId).put("enabled", p.enabled)
                    .put("isPrimary", p.isPrimary).put("isBackup", p.isBackup)
                    .put("advanced", adv)
            )
        }
        // Bindings are exported with their provider ids, which importProviderJson maps back.
        val bs = JSONArray()
        bindings().forEach { b ->
            bs.put(org.json.JSONObject().put("capability", b.capability).put("providerId", b.providerId).put("modelId", b.modelId))
        }
        // containsApiKeys is always false, and the text is indented by 2 spaces.
        return org.json.JSONObject()
            .put("schema", 1).put("app", "quadabex").put("exportedAt", now())
            .put("containsApiKeys", false)
            .put("providers", arr).put("bindings", bs)
            .toString(2)
    }

    /**
     * 导入 JSON（接受对象格式 {providers:[...]} 或纯数组）。
     * 不导入 API Key —— 跳过与现有「名称+地址」完全相同的配置。返回 (新增条数, 跳过条数)。
     * 解析不了的内容返回 (0, 1)。
     */
    fun importProviderJson(json: String): Pair<Int, Int> {
        // Returns (added, skipped); empty input counts as one skipped item.
        val text = json.trim()
        if (text.isEmpty()) return 0 to 1
        // A text starting with '[' is read as an array of providers; anything else is parsed as an
        // object through Json.obj.
        val root = if (text.startsWith("[")) null else Json.obj(text)
        // Object input may carry a providers array or be a single provider with a baseUrl.
        // Anything else, or an array that does not parse, returns (0, 1).
        val arr = when {
            text.startsWith("[") -> runCatching { JSONArray(text) }.getOrNull() ?: return 0 to 1
            root?.optJSONArray("providers") != null -> root.optJSONArray("providers")!!
            root != null && root.has("baseUrl") -> JSONArray().put(root)
            else -> return 0 to 1
        }
        var added = 0; var skipped = 0
        // Maps ids from the file to the stored ids, used to rewrite the provider ids of bindings.
        val idMap = HashMap<String, String>()
        // Only the first entry asking for primary gets it, and none does when a primary already
        // exists, unless the entry is that stored primary itself.
        var primaryTaken = providers().any { it.isPrimary }
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i)
            // Entries that are not objects, and entries without a baseUrl, are skipped.
            if (o == null) { skipped++; continue }
            val base = o.optString("baseUrl", "").trim()
            if (base.isBlank()) { skipped++; continue }
            // A blank display name is replaced with a fixed default before the duplicate check.
            val displayName = o.optString("displayName", "").trim().ifBlank { "导入的配置" }
            val oldId = o.optString("id", "").trim()
            // An id matching a stored provider updates that provider, whose test results and
            // creation time are kept.
            val existing = if (oldId.isBlank()) null else provider(oldId)
            // Duplicates are checked only for entries that match no stored id: the same display
            // name and base URL as a stored provider counts as already present.
            val dup = existing == null && providers().any { it.displayName == displayName && it.baseUrl == base }
            if (dup) { skipped++; continue }
            // An entry keeps its own id when it has one; only entries without an id get a fresh
            // uuid.
            val realId = existing?.id ?: if (oldId.isNotBlank()) oldId else uuid()
            if (oldId.isNotBlank()) idMap[oldId] = realId
            // Without an isPrimary field, an entry keeps the stored provider's primary flag, or
            // false for a new provider.
            val wantsPrimary = o.optBoolean("isPrimary", existing?.isPrimary ?: false)
            // Example: with no stored primary, the first entry asking for primary gets it and
            // later ones do not. With a stored primary, only an entry for that same provider keeps
            // it.
            val isPrimary = if (wantsPrimary && (!primaryTaken || existing?.isPrimary == true)) true else false
            if (isPrimary) primaryTaken = true
            val advNode = o.optJSONObject("advanced")
            // advanced may be an object or a JSON string; either way it reaches
            // AdvancedOptions.fromJson as text.
            val advJson = advNode?.toString() ?: o.optString("advanced", "")
            // The key alias is derived from the id, and no key itself is imported. upsertProvider
            // clears other primaries when isPrimary is true, so the flag logic above decides the
            // single primary.
            upsertProvider(
                ProviderConfig(
                    id = realId,
                    templateId = o.optString("templateId", "custom").ifBlank { "custom" },
                    displayName = displayName,
                    protocol = o.optString("protocol", "openai").ifBlank { "openai" },
                    baseUrl = base,
                    keyAlias = "provider_key_$realId",
                    enabled = o.optBoolean("enabled", true),
                    isPrimary = isPrimary,
                    isBackup = o.optBoolean("isBackup", false),
                    defaultModel = o.optString("defaultModel", ""),
                    modelId = o.optString("modelId", ""),
                    visionModelId = o.optString("visionModelId", ""),
                    textModelId = o.optString("textModelId", ""),
                    advanced = AdvancedOptions.fromJson(advJson),
                    lastTestAt = existing?.lastTestAt,
                    lastTestResult = existing?.lastTestResult,
                    createdAt = existing?.createdAt ?: now()
                )
            )
            added++
        }
        // Bindings are read only from object input; a plain array carries none.
        root?.optJSONArray("bindings")?.let { bs ->
            for (i in 0 until bs.length()) {
                val b = bs.optJSONObject(i) ?: continue
                val cap = b.optString("capability", ""); if (cap.isBlank()) continue
                // A binding's provider id is mapped through idMap, and the binding is skipped if
                // no stored provider has the resulting id.
                var pid = b.optString("providerId", ""); pid = idMap[pid] ?: pid
                if (pid.isBlank() || provider(pid) == null) continue
                bind(cap, pid, b.optString("modelId", ""))
            }
        }
        return added to skipped
    }

    // ---------- 模型绑定 ----------
    fun bindings(): List<ModelBinding> {
        val c = s().rawQuery("SELECT * FROM model_bindings", null)
        c.use { cur -> val l = mutableListOf<ModelBinding>()
            while (cur.moveToNext()) l.add(ModelBinding(cur.str("capability"), cur.str("provider_id"), cur.str("model_id")))
            return l }
    }
    /**
     * Scans all bindings in memory and returns the first with this capability.
     */
    fun binding(capability: String): ModelBinding? = bindings().find { it.capability == capability }
    /**
     * Each call writes a new uuid. CONFLICT_REPLACE acts only on a conflict, so whether an older
     * row for the capability is replaced depends on the table's unique constraints.
     */
    fun bind(capability: String, providerId: String, modelId: String) {
        s().insertWithOnConflict("model_bindings", null, ContentValues().apply {
            put("id", uuid()); put("capability", capability); put("provider_id", providerId)
            put("model_id", modelId); put("params_json", ""); put("updated_at", now())
        }, SQLiteDatabase.CONFLICT_REPLACE)
    }
    fun clearBinding(capability: String) { s().delete("model_bindings", "capability = ?", arrayOf(capability)) }

    // ---------- 调用记录 ----------
    /** usageKnown：用量是否已知。 */
    fun recordUsage(providerId: String, modelId: String, capability: String,
                    tin: Int, tout: Int, cost: Double, result: String = "ok",
                    error: String? = null, usageKnown: Boolean = true) {
        // Each call appends one usage row; error may be null, and usage_known stores the flag as 0
        // or 1.
        s().insert("usage_records", null, ContentValues().apply {
            put("id", uuid()); put("at", now()); put("provider_id", providerId); put("model_id", modelId)
            put("capability", capability); put("tokens_in", tin); put("tokens_out", tout)
            put("cost_estimate", cost); put("result", result); put("error_code", error)
            put("usage_known", if (usageKnown) 1 else 0)
        })
    }

    /** 最近 30 天内 usageKnown=0 的记录数。 */
    fun unknownUsageCount(): Int {
        // The window is the last 30 days from now, compared against the at timestamp.
        val c = s().rawQuery("SELECT COUNT(*) FROM usage_records WHERE usage_known=0 AND at>=?",
            arrayOf(Dates.addDays(now(), -30).toString()))
        c.use { return if (it.moveToFirst()) it.getInt(0) else 0 }
    }

    /**
     * Sums input and output tokens over the last 30 days, a rolling window rather than the
     * calendar month.
     */
    fun monthTokens(): Int {
        val c = s().rawQuery("SELECT COALESCE(SUM(tokens_in+tokens_out),0) FROM usage_records WHERE at >= ?",
            arrayOf(Dates.addDays(now(), -30).toString()))
        c.use { return if (it.moveToFirst()) it.getInt(0) else 0 }
    }

    /**
     * Counts calls per capability over all time, not tokens.
     */
    fun usageByCapability(): Map<String, Int> {
        val c = s().rawQuery("SELECT capability, COUNT(*) c FROM usage_records GROUP BY capability", null)
        c.use { cur -> val m = mutableMapOf<String, Int>(); while (cur.moveToNext()) m[cur.getString(0)] = cur.getInt(1); return m }
    }



    fun weakPoints(includeIgnored: Boolean = false): List<WeakPoint> {
        // Without includeIgnored only 'active' rows come back, ordered by severity and then by
        // most recently seen.
        val listSql = "SELECT * FROM weak_points" + (if (includeIgnored) "" else " WHERE status = 'active'") + " ORDER BY severity DESC, last_seen_at DESC"
        return s().rawQuery(listSql, null).use { c ->
            val out = mutableListOf<WeakPoint>()
            while (c.moveToNext()) {
                out.add(WeakPoint(
                    id = c.str("id"), title = c.str("title"),
                    questionIds = Json.strArray(c.str("question_ids_json")),
                    evidence = c.str("evidence"), cause = c.str("cause"), advice = c.str("advice"),
                    severity = c.int_("severity"), status = c.str("status")
                ))
            }
            out
        }
    }

    /**
     * Each item is inserted as a new active row with a fresh uuid and first and last seen set to
     * now; CONFLICT_IGNORE skips any item whose insert conflicts.
     */
    fun saveWeakPoints(items: List<WeakPoint>, reportId: String?) {
        val now = now()
        s().beginTransaction()
        try {
            for (it in items) {
                s().insertWithOnConflict("weak_points", null, ContentValues().apply {
                    put("id", uuid())
                    put("title", it.title)
                    put("question_ids_json", Json.arrayToString(it.questionIds))
                    put("evidence", it.evidence)
                    put("cause", it.cause)
                    put("advice", it.advice)
                    // Severity is clamped to 1–5, so 7 is stored as 5 and 0 as 1.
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

    /**
     * A status change also refreshes last_seen_at, which moves the point in weakPoints ordering.
     */
    fun setWeakPointStatus(id: String, status: String) {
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

    /**
     * Returns the newest report's content, parsed by Json.obj.
     */
    fun latestReport(): JSONObject? = s().rawQuery("SELECT content_json FROM analysis_reports ORDER BY created_at DESC LIMIT 1", null).use { c ->
        if (c.moveToFirst()) Json.obj(c.getString(0)) else null
    }

    /**
     * created_at of the newest report, or null when there is none.
     */
    fun reportAge(): Long? = s().rawQuery("SELECT created_at FROM analysis_reports ORDER BY created_at DESC LIMIT 1", null).use { c ->
        if (c.moveToFirst()) c.getLong(0) else null
    }

    /** 全题库指纹：题目变更 / 软删即缓存失效。 */
    fun questionsFingerprint(): String {
        val sb = StringBuilder()
        // Only live questions count, in id order, so the string depends on which questions exist
        // and their updated_at, not on query order.
        s().rawQuery("SELECT id, updated_at FROM questions WHERE deleted_at IS NULL ORDER BY id", null).use { c ->
            while (c.moveToNext()) sb.append(c.getString(0)).append(c.getLong(1))
        }
        // Example: ids 'a' and 'b' with updated_at 5 and 7 build 'a5b7', giving the hash of 'a5b7'
        // followed by '-4'. Any edit that changes updated_at, and any soft delete, changes the
        // string.
        return sb.toString().hashCode().toString() + "-" + sb.length
    }

    /** 学科下全部 KP 的掌握度聚合 [(kp, 题数, 平均掌握度)]，子孙知识点经递归 CTE 归并到祖先。 */
    fun kpAggregates(subjectId: String): List<Triple<Kp, Int, Int>> {
        val kpList = kps(subjectId)
        // The CTE pairs every point of the subject with itself and all its descendants, then keeps
        // distinct (root, question) pairs for live questions of the subject linked to a leaf below
        // that root. Each root gets the count of those questions and their average mastery;
        // questions without a card are left out of the average, which is 0 when none has a card.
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
                // The average is read with getInt, so masteries 2 and 3 give 2.5, truncated to 2.
                while (c.moveToNext()) put(c.getString(0), c.getInt(1) to c.getInt(2))
            }
        }
        // Points with no linked leaf questions get (0, 0); the list follows kps() order.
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
        // The returned item mirrors the insert, with no answer yet, judge mode 'self' and 0 ms.
        return PracticeItem(id, setId, order, questionId, generatedJson, null, null, "self", 0L)
    }

    fun practiceItems(setId: String): List<PracticeItem> {
        return s().rawQuery("SELECT * FROM practice_items WHERE set_id = ? ORDER BY order_no", arrayOf(setId)).use { c ->
            val out = mutableListOf<PracticeItem>()
            while (c.moveToNext()) {
                // correct is null for an unanswered item, found by testing the column for NULL
                // before reading it as a boolean.
                out.add(PracticeItem(c.str("id"), c.str("set_id"), c.int_("order_no"), c.strOrNull("question_id"), c.strOrNull("generated_json"),
                    c.strOrNull("user_answer"), if (c.isNull(c.getColumnIndexOrThrow("correct"))) null else c.bool("correct"),
                    c.str("judge_mode"), c.long_("time_spent_ms")))
            }
            out
        }
    }

    fun practiceSet(id: String): PracticeSet? {
        return s().rawQuery("SELECT * FROM practice_sets WHERE id = ?", arrayOf(id)).use { c ->
            if (!c.moveToFirst()) return null
            PracticeSet(c.str("id"), c.str("source"), c.int_("count"), c.str("difficulty"), c.str("status"), c.long_("created_at"))
        }
    }

    /** Save an answer only once and update stats/idempotent achievement in the same transaction. */
    fun answerPracticeItem(itemId: String, answer: String, correct: Boolean, judgeMode: String, ms: Long): Boolean = aiTransaction {
        // The update matches only an unanswered item, so a repeated answer changes nothing and
        // returns false.
        val affected = s().update("practice_items", ContentValues().apply {
            put("user_answer", answer); put("correct", if (correct) 1 else 0)
            put("judge_mode", judgeMode); put("time_spent_ms", ms); put("answered_at", now())
        }, "id = ? AND answered_at IS NULL", arrayOf(itemId))
        if (affected == 0) return@aiTransaction false
        // Practice stats are bumped inside the same aiTransaction, so they roll back together with
        // the answer.
        bumpPracticeStat(correct)
        val setId = s().rawQuery("SELECT set_id FROM practice_items WHERE id = ?", arrayOf(itemId)).use { c -> if (c.moveToFirst()) c.getString(0) else null }
        if (setId != null) {
            // Once no item in the set is left unanswered, first_practice is unlocked;
            // achievementUnlock ignores repeats.
            val pending = s().rawQuery("SELECT COUNT(*) FROM practice_items WHERE set_id = ? AND answered_at IS NULL", arrayOf(setId)).use { c -> if (c.moveToFirst()) c.getInt(0) else 0 }
            if (pending == 0) achievementUnlock("first_practice")
        }
        true
    }

    fun practiceHistory(limit: Int = 50): List<PracticeSet> {
        return s().rawQuery("SELECT * FROM practice_sets ORDER BY created_at DESC LIMIT $limit", null).use { c ->
            val out = mutableListOf<PracticeSet>()
            while (c.moveToNext()) out.add(PracticeSet(c.str("id"), c.str("source"), c.int_("count"), c.str("difficulty"), c.str("status"), c.long_("created_at")))
            out
        }
    }

    /** 随机从题库里取 N 道题（不依赖 AI）。 */
    fun randomQuestionsForPractice(subjectId: String = "", kpNames: List<String> = emptyList(),
                                   causes: List<String> = emptyList(), limit: Int = 3): List<Question> {
        // Blank stems and soft-deleted questions are never picked.
        val where = mutableListOf("q.deleted_at IS NULL", "q.stem_plain != ''")
        val args = mutableListOf<String>()
        if (subjectId.isNotBlank()) { where.add("q.subject_id = ?"); args.add(subjectId) }
        // Knowledge points match by exact name, with one placeholder per name.
        if (kpNames.isNotEmpty()) {
            where.add("q.id IN (SELECT qk.question_id FROM question_knowledge qk JOIN knowledge_points k ON k.id = qk.kp_id WHERE k.name IN (${kpNames.joinToString(",") { "?" }}))")
            args.addAll(kpNames)
        }
        // Each cause adds one clause built by RandomPracticeOr and one '%cause%' argument, ORed
        // together, so any cause on any mistake record matches.
        if (causes.isNotEmpty()) {
            where.add("q.id IN (SELECT m.question_id FROM mistake_records m WHERE ${causes.joinToString(" OR ", transform = RandomPracticeOr)})")
            causes.forEach { args.add("%$it%") }
        }
        // limit is clamped to 1–50 and inlined, and RANDOM() gives a new order on each call.
        val sql = "SELECT q.* FROM questions q WHERE ${where.joinToString(" AND ")} ORDER BY RANDOM() LIMIT ${limit.coerceIn(1, 50)}"
        return s().rawQuery(sql, args.toTypedArray()).use { c ->
            val out = mutableListOf<Question>()
            while (c.moveToNext()) out.add(readQuestion(c))
            out
        }
    }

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
        // Blank diagrams count as an empty array; JSONArray then canonicalises the text and throws
        // for invalid JSON before any write.
        val normalizedDiagrams = diagramsJson.ifBlank { "[]" }
        val absoluteDiagrams = JSONArray(normalizedDiagrams).toString()
        // DiagramSpec.parseForGeneration also checks the diagrams before the transaction opens.
        DiagramSpec.parseForGeneration(absoluteDiagrams)
        // Finding the match and then merging or saving run in one transaction, with saveQuestion
        // and mergeFlowBack nested inside it.
        s().beginTransaction()
        try {
            // 找相似已有题, 同科目且图表一致才算同题.
            val target = findSimilarQuestions(stem).firstOrNull { candidate ->
                if (candidate.subjectId != subjectId) return@firstOrNull false
                // Diagrams compare as canonical JSON text, and a question without a diagrams row
                // counts as '[]', so two questions without diagrams match.
                val candidateDiagrams = diagrams(candidate.id).ifBlank { "[]" }
                candidateDiagrams == absoluteDiagrams
            }
            val result = if (target != null) {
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
                // Registering the new mistake is best-effort. The merged question is re-read, and
                // the pre-merge copy is returned if the read finds nothing.
                question(target.id) ?: target
            } else {
                // With no similar question, a new one is saved with source 'practice' and the set
                // id as origin, which also gives its first mistake record source 'practice'.
                saveQuestion(
                    stem = stem,
                    subjectId = subjectId,
                    kpNames = kpNames,
                    tagNames = emptyList(),
                    causeNames = listOf(cause),
                    sourceType = "practice",
                    difficultyStars = null,
                    myAnswer = myAnswer,
                    correctAnswer = correctAnswer,
                    note = "",
                    images = emptyList(),
                    needsReview = false,
                    originPracticeSetId = practiceSetId,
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

    /**
     * Counts matches without loading each question.
     */
    fun countSimilarQuestions(stem: String, excludeId: String? = null, scanLimit: Int = 500): Int =
        similarQuestionIds(stem, excludeId, scanLimit).size

    private fun similarQuestionIds(stem: String, excludeId: String?, scanLimit: Int): List<String> {
        // A blank stem never matches anything.
        if (stem.isBlank()) return emptyList()
        val ids = ArrayList<String>()
        s().rawQuery(
            "SELECT id, stem, stem_plain FROM questions WHERE deleted_at IS NULL ORDER BY created_at DESC LIMIT $scanLimit",
            null
        ).use { c ->
            while (c.moveToNext()) {
                val id = c.getString(0)
                // excludeId lets a caller skip the question it is comparing from.
                if (id == excludeId) continue
                // Compares the given stem with stored stem_plain, or with the raw stem when
                // stem_plain is blank, using Fingerprint.similar; only the newest scanLimit live
                // questions are scanned.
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
     * Causes come from the newest mistake record only, as in readQuestion.
     */
    private fun causesOf(questionId: String): List<String> =
        s().rawQuery(
            "SELECT cause_tags_json FROM mistake_records WHERE question_id = ? ORDER BY wrong_at DESC LIMIT 1",
            arrayOf(questionId)
        ).use { c -> if (c.moveToFirst()) Json.strArray(c.getString(0)) else emptyList() }

    /**
     * Serialises every card field undoMerge restores; a null lastReviewedAt becomes JSON null so
     * undo can write it back as NULL.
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

    /**
     * Copies the strings into a JSONArray in iteration order.
     */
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
        val now = com.quadabex.study.util.now()
        // Knowledge and tag links are captured before any change, so the links this merge adds can
        // be listed for undo.
        val beforeKps = kpIdsOf(existing.id)
        val beforeTags = tagIdsOf(existing.id)
        val card = card(existing.id)
        // 新题面明显更长 (超过旧题面 1.1 倍) 才替换旧题面
        val refreshedStemPlain = plainOf(mergedStem)
        // Example: an existing stem_plain of 40 characters is kept for a new one of up to 44
        // characters and replaced at 45 or more.
        val keepExistingStem = refreshedStemPlain.length <= existing.stemPlain.length * 1.1
        val mergedStemText = if (keepExistingStem) existing.stem else mergedStem
        val mergedStemPlain = if (keepExistingStem) existing.stemPlain else refreshedStemPlain
        // 答案：旧空时写新, 否则保留旧
        val newMy = if (existing.myAnswer.isBlank()) myAnswer else existing.myAnswer
        // Answers only fill gaps; a non-empty stored answer is kept.
        val newCorrect = if (existing.correctAnswer.isBlank()) correctAnswer else existing.correctAnswer
        // cause 合并: 旧 cause + 新 cause
        val mergedCauses = (causesOf(existing.id).toSet() + when {
            // The merged cause list is the newest record's causes plus the new cause if it is not
            // blank, with no duplicates.
            cause.isNotBlank() -> setOf(cause)
            else -> emptySet()
        }).toMutableSet()
        // Ids are fixed before the transaction so the merge log can name the new mistake record.
        val mistakeRecordId = uuid()
        val mergeLogId = uuid()
        // Runs nested inside flowBackQuestion's transaction when called from there.
        s().beginTransaction()
        try {
            // 更新题
            s().update("questions", ContentValues().apply {
                put("stem", mergedStemText)
                put("stem_plain", mergedStemPlain)
                put("my_answer", newMy)
                put("correct_answer", newCorrect)
                // answer_state becomes 'ready' when a correct answer exists after merging;
                // otherwise the stored state is kept.
                put("answer_state", if (newCorrect.isNotBlank()) "ready" else existing.answerState)
                put("fingerprint", Fingerprint.simHash(mergedStemPlain).toString())
                put("updated_at", now)
            }, "id = ?", arrayOf(existing.id))
            // Reindexed with whichever stem_plain was kept.
            indexSearchRow(existing.id, mergedStemPlain)
            // kps 叠加
            if (kps.isNotEmpty()) {
                // Points are added under the existing question's subject, or the given one when
                // that is blank; existing links are never removed here.
                val s = existing.subjectId.ifBlank { subjectId }
                kps.forEach { putKp(existing.id, it, s) }
            }
            // 追加一条 mistake_record
            s().insert("mistake_records", null, ContentValues().apply {
                put("id", mistakeRecordId)
                put("question_id", existing.id)
                put("wrong_at", now)
                // The new record stores the merged cause list and the answer given this time, not
                // the merged answer.
                put("cause_tags_json", Json.arrayToString(mergedCauses.toList()))
                put("my_answer", myAnswer)
                put("note", existing.note)
                put("source_type", "practice")
                put("count_adj", 1)
            })
            // 复习卡: mastery=0, interval=0, 到期不晚于明天
            if (card == null) {
                // A question without a card gets one due a day from now, with the merge time as
                // its last review.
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
                    // An existing card keeps its due date if that is sooner than one day from now;
                    // mastery and interval reset to 0 while the counters stay.
                    put("due_at", minOf(card.dueAt, Dates.addDays(now, 1)))
                }, "question_id = ?", arrayOf(existing.id))
            }
            // Links present now but not before are the ones this merge added, and undoMerge
            // deletes exactly these.
            val addedKpIds = kpIdsOf(existing.id) - beforeKps
            val addedTagIds = tagIdsOf(existing.id) - beforeTags
            // before stores every field undoMerge restores, plus the ids of the rows this merge
            // added.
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
            // after records what was merged in; undoMerge reads only before.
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
        checkAchievements()
        // The log id lets undoMerge reverse this merge.
        return mergeLogId
    }

    fun mergeLog(id: String): MergeLog? =
        s().rawQuery("SELECT * FROM merge_log WHERE id = ?", arrayOf(id)).use { c ->
            if (c.moveToFirst()) readMergeLog(c) else null
        }

    /**
     * limit is inlined; a blank or null questionId lists logs for all questions, newest first.
     */
    fun mergeLogs(questionId: String? = null, limit: Int = 50): List<MergeLog> {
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
        createdAt = c.long_("created_at"), undone = c.bool("undone")
    )

    /** undo merge: 从 merge_log 恢复快照, 删 mistake_record */
    fun undoMerge(id: String): Boolean {
        // Returns false when the log is missing, already undone, or its before snapshot does not
        // parse; these early returns write nothing.
        val log = mergeLog(id) ?: return false
        if (log.undone) return false
        val before = Json.obj(log.beforeJson) ?: return false
        s().beginTransaction()
        try {
            // Deletes only the mistake record this merge added, leaving earlier records.
            before.optString("addedMistakeRecordId").takeIf { it.isNotBlank() }?.let { recordId ->
                s().delete("mistake_records", "id = ?", arrayOf(recordId))
            }
            // Knowledge and tag links added by the merge are removed; points it created remain in
            // knowledge_points.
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
                // updated_at goes back to its value before the merge, or to the current time if
                // the snapshot lacks it.
                put("updated_at", before.optLong("updatedAt", now()))
            }, "id = ?", arrayOf(log.questionId))
            // The FTS row is rewritten with the restored stem_plain.
            indexSearchRow(log.questionId, restoredStemPlain)
            // A null card in the snapshot means the merge created the card, so the card is
            // deleted; otherwise every saved field is written back.
            val card = before.optJSONObject("card")
            if (card == null) {
                s().delete("review_cards", "question_id = ?", arrayOf(log.questionId))
            } else {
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
            // Marking the log undone inside the transaction makes a second undo return false.
            s().update("merge_log", ContentValues().apply { put("undone", 1) }, "id = ?", arrayOf(id))
            s().setTransactionSuccessful()
        } finally { s().endTransaction() }
        return true
    }



    /**
     * Holds the error_classes fields gradeClassForQuestion needs, including right_streak, which
     * ErrorClass does not carry.
     */
    private class ClassMeta(
        val id: String,
        val weight: Int,
        val mastery: Int,
        val intervalIdx: Int,
        val rightStreak: Int,
    )

    // ── 草稿 ──
    fun saveDraft(imagesJson: String, fieldsJson: String): String {
        /**
         * Ids are uuids, so pruning orders by updated_at; the new draft has the newest timestamp
         * and stays among the ten kept.
         */
        val id = uuid(); val v = ContentValues().apply { put("id", id); put("images_json", imagesJson); put("fields_json", fieldsJson); put("updated_at", now()) }
        s().insert("drafts", null, v)
        // 保留最近 10 条
        s().execSQL("DELETE FROM drafts WHERE id NOT IN (SELECT id FROM drafts ORDER BY updated_at DESC LIMIT 10)")
        return id
    }
    /**
     * Returns (id, fields_json) pairs, newest first; images_json is not read.
     */
    fun drafts(): List<Pair<String, String>> = s().rawQuery("SELECT id, fields_json FROM drafts ORDER BY updated_at DESC", null).use { c -> buildList { while (c.moveToNext()) add(c.getString(0) to c.getString(1)) } }
    fun deleteDraft(id: String) { s().delete("drafts", "id = ?", arrayOf(id)) }

    // ── 筛选器 ──
    fun saveFilter(name: String, filterJson: String) { s().insert("saved_filters", null, ContentValues().apply { put("id", uuid()); put("name", name); put("filter_json", filterJson); put("order_no", 0) }) }
    fun savedFilters(): List<Pair<String, String>> = s().rawQuery("SELECT name, filter_json FROM saved_filters ORDER BY order_no", null).use { c -> buildList { while (c.moveToNext()) add(c.getString(0) to c.getString(1)) } }

    // ── 导出记录 ──
    fun recordExport(path: String, bytes: Long, scopeJson: String, optionsJson: String): ExportJob {
        val id = uuid()
        s().insert("export_jobs", null, ContentValues().apply {
            put("id", id); put("scope_json", scopeJson); put("options_json", optionsJson)
            put("status", "done"); put("path", path); put("bytes", bytes); put("created_at", now())
        })
        // Export records are stored as finished ('done') right away.
        return ExportJob(id, path, "done", now(), bytes)
    }
    fun exports(limit: Int = 20): List<ExportJob> = s().rawQuery("SELECT * FROM export_jobs ORDER BY created_at DESC LIMIT $limit", null).use { c ->
        buildList { while (c.moveToNext()) add(ExportJob(c.str("id"), c.str("path"), c.str("status"), c.long_("created_at"), c.long_("bytes"))) }
    }
    fun deleteExport(id: String) {
        // The file is deleted first, with errors ignored, and the record is removed whether or not
        // the file existed.
        s().rawQuery("SELECT path FROM export_jobs WHERE id=?", arrayOf(id)).use { if (it.moveToFirst()) runCatching { File(it.getString(0)).delete() } }
        s().delete("export_jobs", "id = ?", arrayOf(id))
    }

    // ── 存储统计 ──
    fun storageUsage(): Triple<Long, Long, Long> {
        // Sums file sizes recursively; a missing directory counts as 0.
        fun dirSize(f: File): Long = if (!f.exists()) 0 else f.walkTopDown().filter { it.isFile }.sumOf { it.length() }
        val images = dirSize(File(filesDir, "images"))
        // The database file is looked up beside filesDir under databases/; its -wal and -shm files
        // are not counted.
        val dbF = File(filesDir.parentFile, "databases/quadabex.db")
        val db = if (dbF.exists()) dbF.length() else 0L
        val exports = dirSize(File(filesDir, "exports"))
        // Returns (images plus database, database, exports).
        return Triple(images + db, db, exports)
    }
    fun clearCache() { File(filesDir, "cache").deleteRecursively() }

    // ── 备份记录 ──
    fun recordBackup(path: String, bytes: Long, withImages: Boolean, checksum: String) {
        s().insert("backup_records", null, ContentValues().apply {
            put("id", uuid()); put("path", path); put("bytes", bytes); put("with_images", if (withImages) 1 else 0)
            put("checksum", checksum); put("created_at", now())
        })
        // lastBackupAt is stored in settings as the text form of now().
        settings.putString("lastBackupAt", now().toString())
    }
    /**
     * Triples are (path, bytes, created_at), newest first.
     */
    fun backups(): List<Triple<String, Long, Long>> = s().rawQuery("SELECT path, bytes, created_at FROM backup_records ORDER BY created_at DESC", null).use { c ->
        buildList { while (c.moveToNext()) add(Triple(c.getString(0), c.getLong(1), c.getLong(2))) }
    }

    // ── 备份前数据库净化 ──
    /**
     * 把当前数据库复制到 [dest]，并在副本中清除陪伴相关数据（见 [purgeCompanion]），
     * 原数据库不做改动。返回 [dest]。
     */
    @Throws(IOException::class)
    fun createSanitizedDbCopy(dest: File): File {
        // 确保 WAL 已回写主库
        runCatching { s().execSQL("PRAGMA wal_checkpoint(FULL)") }
        // The copy source is the live database file at db.db().path.
        val srcDb = File(db.db().path)
        // Throws IllegalStateException, not IOException, when the database file is missing or
        // empty.
        if (!srcDb.exists() || srcDb.length() == 0L) {
            throw IllegalStateException("数据库文件还不存在，先录一道题再备份")
        }
        dest.parentFile?.mkdirs()
        // 直接整文件复制
        srcDb.copyTo(dest, overwrite = true)
        // 清掉复制后可能遗留的 -wal/-shm
        File(dest.absolutePath + "-wal").delete()
        File(dest.absolutePath + "-shm").delete()
        // The purge runs on the copy only.
        purgeCompanion(dest)
        return dest
    }

    /**
     * 清理 DB 文件里的陪伴相关数据：
     *  - 删除 chat_sessions where kind='companion' 及对应 messages
     *  - 删除所有 ai_tasks
     *  - 若存在 persona_cards 表则清空
     *  - 删除设置键 companion.personaId
     * 出错时静默忽略；最后删除遗留的 -wal/-shm 文件。
     */
    fun purgeCompanion(dest: File) {
        // A missing file is ignored.
        if (!dest.exists()) return
        runCatching {
            val test = android.database.sqlite.SQLiteDatabase.openDatabase(
                dest.absolutePath, null, android.database.sqlite.SQLiteDatabase.OPEN_READWRITE)
            try {
                // Messages go before sessions because the message delete selects companion session
                // ids.
                test.execSQL("DELETE FROM chat_messages WHERE session_id IN (SELECT id FROM chat_sessions WHERE kind = 'companion')")
                test.execSQL("DELETE FROM chat_sessions WHERE kind = 'companion'")
                test.execSQL("DELETE FROM ai_tasks")
                // persona_cards is looked up in sqlite_master first, because the copy may not have
                // that table.
                val hasPc = test.rawQuery(
                    "SELECT 1 FROM sqlite_master WHERE type='table' AND name='persona_cards'", null
                ).use { it.moveToFirst() }
                if (hasPc) test.execSQL("DELETE FROM persona_cards")
                test.execSQL("DELETE FROM settings WHERE key='companion.personaId'")
            } finally { test.close() }
        }
        File(dest.absolutePath + "-wal").delete()
        File(dest.absolutePath + "-shm").delete()
    }

    /** 导出聊天历史为 JSON 对象。includeCompanion=false 时跳过陪伴会话。 */
    @Throws(JSONException::class)
    fun exportChatJson(includeCompanion: Boolean = false): org.json.JSONObject {
        // Companion sessions are left out unless the caller asks for them.
        val cond = if (includeCompanion) "" else " WHERE kind != 'companion'"
        val sessions = s().rawQuery("SELECT * FROM chat_sessions$cond ORDER BY created_at", null).use { c ->
            val list = mutableListOf<org.json.JSONObject>()
            while (c.moveToNext()) list += org.json.JSONObject()
                .put("id", c.str("id")).put("kind", c.str("kind"))
                .put("questionId", c.strOrNull("question_id") ?: "").put("mode", c.strOrNull("mode") ?: "")
                .put("title", c.str("title")).put("createdAt", c.long_("created_at")).put("updatedAt", c.long_("updated_at"))
            list
        }
        val arr = org.json.JSONArray()
        for (ss in sessions) {
            val msgs = org.json.JSONArray()
            // Messages are fetched per session, oldest first, with content exported as stored,
            // without decodeChat.
            s().rawQuery("SELECT role, content, created_at FROM chat_messages WHERE session_id = ? ORDER BY created_at", arrayOf(ss.optString("id"))).use { m ->
                while (m.moveToNext()) msgs.put(org.json.JSONObject().put("role", m.getString(0)).put("content", m.getString(1)).put("createdAt", m.getLong(2)))
            }
            // Each session object gets its messages array before it is added.
            arr.put(ss.put("messages", msgs))
        }
        return org.json.JSONObject().put("schema", 1).put("exportedAt", now()).put("includeCompanion", includeCompanion).put("sessions", arr)
    }

    /** 导出诊断包 JSON：计数、供应商配置、全部设置以及非陪伴会话。 */
    @Throws(JSONException::class)
    fun exportDiagnosticsJson(): String {
        // Provider entries leave out the key alias and the advanced options; missing test fields
        // become 0 and an empty string.
        val providers = org.json.JSONArray().apply {
            for (p in providers()) put(org.json.JSONObject()
                .put("id", p.id).put("templateId", p.templateId).put("displayName", p.displayName)
                .put("protocol", p.protocol).put("baseUrl", p.baseUrl).put("defaultModel", p.defaultModel)
                .put("modelId", p.modelId).put("visionModelId", p.visionModelId)
                .put("textModelId", p.textModelId)
                .put("enabled", p.enabled).put("isPrimary", p.isPrimary)
                .put("lastTestAt", p.lastTestAt ?: 0L).put("lastTestResult", p.lastTestResult ?: ""))
        }
        // Every entry from settings.all() is copied as it is.
        val settingsObj = org.json.JSONObject().apply { settings.all().forEach { (k, v) -> put(k, v) } }
        // Counts come from countQuestions, providers() and monthTokens; the chat part reuses
        // exportChatJson without companion sessions.
        return org.json.JSONObject()
            .put("schema", 1).put("dbVersion", 19).put("exportedAt", now())
            .put("counts", org.json.JSONObject().put("questions", countQuestions()).put("providers", providers().size).put("tokens30d", monthTokens()))
            .put("providers", providers).put("settings", settingsObj)
            .put("chat", exportChatJson(includeCompanion = false))
            .put("note", "诊断包不含 API Key，也不含陪伴/复盘对话（合规 D2）")
            .toString(2)
    }

    /** 生成诊断压缩包并返回文件。 */
    @Throws(IOException::class, JSONException::class)
    fun exportDiagnosticsZip(): File {
        // Counts passed to LogRing.exportDiagnostics; chat_sessions leaves out companion sessions.
        val counts = mapOf(
            "questions" to countQuestions(),
            "providers" to providers().size,
            "chat_sessions" to (s().rawQuery("SELECT COUNT(*) FROM chat_sessions WHERE kind != 'companion'", null).use { if (it.moveToFirst()) it.getInt(0) else 0 }),
            "usage_records" to (s().rawQuery("SELECT COUNT(*) FROM usage_records", null).use { if (it.moveToFirst()) it.getInt(0) else 0 }),
            "db_version" to 19,
        )
        return LogRing.exportDiagnostics(counts)
    }

    // ── 错误簇（按「考点」）辅助 ──
    private fun Cursor.readErrorClass(): ErrorClass = ErrorClass(
        id = str("id"), title = str("title"), source = str("source"),
        weight = int_("weight"), mastery = int_("mastery"), intervalIdx = int_("interval_idx"),
        dueAt = long_("due_at"), lastReviewedAt = longOrNull("last_reviewed_at"),
        reviewCount = int_("review_count"), rightCount = int_("right_count"),
        wrongCount = int_("wrong_count"), status = str("status"),
        createdAt = long_("created_at"), updatedAt = long_("updated_at"),
        questionCount = runCatching { int_("q_count") }.getOrDefault(0),
    )

    /**
     * Reads the class fields that grading needs, or null for an unknown id.
     */
    private fun classMeta(id: String): ClassMeta? = s().rawQuery(
        "SELECT id, weight, mastery, interval_idx, right_streak FROM error_classes WHERE id = ?",
        arrayOf(id)
    ).use {
        if (!it.moveToFirst()) null else ClassMeta(
            id = it.getString(0), weight = it.getInt(1), mastery = it.getInt(2),
            intervalIdx = it.getInt(3), rightStreak = it.getInt(4)
        )
    }


/** 数据仓库：SQLite 读写。 */

    // ===================== 错因分类：查询与关联 =====================

    fun errorClasses(includeResolved: Boolean = false): List<ErrorClass> {
        // Resolved classes are hidden unless includeResolved is set.
        val where = if (includeResolved) "" else " WHERE c.status != 'resolved'"
        // 排序：active 在前(状态序0) → ignored 次之 → resolved 垫底；同组内到期优先、权重高优先
        return s().rawQuery("SELECT $classColumns FROM error_classes c$where " +
            "ORDER BY CASE c.status WHEN 'active' THEN 0 WHEN 'ignored' THEN 1 ELSE 2 END, " +
            "c.due_at ASC, c.weight DESC", null).use { c -> buildList { while (c.moveToNext()) add(c.readErrorClass()) } }
    }

    fun errorClass(id: String): ErrorClass? = s().rawQuery(
        "SELECT $classColumns FROM error_classes c WHERE c.id = ?", arrayOf(id)
    ).use { c -> if (c.moveToFirst()) c.readErrorClass() else null }

    /** 某题归属的全部错因类（按主类在前）。 */
    fun classesOfQuestion(qid: String): List<ErrorClass> = s().rawQuery(
        "SELECT $classColumns FROM error_classes c " +
            "JOIN question_error_class qec ON qec.class_id = c.id " +
            "WHERE qec.question_id = ? ORDER BY qec.is_primary DESC, c.title", arrayOf(qid)
    ).use { c -> buildList { while (c.moveToNext()) add(c.readErrorClass()) } }

    /** 某错因类下的全部题目（任何关联都算，不限主类）。按到期时间、掌握度升序。 */
    fun questionsOfClass(classId: String, limit: Int = 200): List<Question> {
        // limit is clamped to 1–500 and inlined, while the class id is bound.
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
        // The same list as questionsOfClass, limited to questions whose primary link is this
        // class.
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
    ).use { c -> if (c.moveToFirst()) c.readErrorClass() else null }

    /** 某题是否已有主错因类。 */
    private fun hasPrimaryClass(qid: String): Boolean = s().rawQuery(
        "SELECT 1 FROM question_error_class WHERE question_id = ? AND is_primary = 1 LIMIT 1", arrayOf(qid)
    ).use { c -> c.moveToFirst() }

    /**
     * Splits the same way as splitJoined.
     */
    private fun splitJoinedRaw(raw: String?): List<String> = if (raw.isNullOrBlank()) emptyList() else raw.split('\u001F').filter { it.isNotBlank() }

    /** 粗略判断两个错因名是不是近义词：字符二元组 Jaccard 相似度。用于按标题查找已有类。 */
    private fun titleSimilarity(a: String, b: String): Double {
        // A string of length 2 or less forms a single gram equal to the string.
        fun grams(s: String): Set<String> { val n = s.length; return if (n <= 2) setOf(s) else (0..n - 2).map { s.substring(it, it + 2) }.toSet() }
        val na = Fingerprint.normalize(a); val nb = Fingerprint.normalize(b)
        // An empty normalized title never matches.
        if (na.isEmpty() || nb.isEmpty()) return 0.0
        if (na == nb) return 1.0
        val ga = grams(na); val gb = grams(nb)
        if (ga.isEmpty() || gb.isEmpty()) return 0.0
        val inter = ga.count { it in gb }
        // Example: normalized titles 'abcd' and 'abce' share ab and bc out of {ab, bc, cd} and
        // {ab, bc, ce}, giving 2 / (3 + 3 - 2) = 0.5.
        return inter.toDouble() / (ga.size + gb.size - inter)
    }

    // 标题归一化后相同，或相似度不低于 0.8，即视为同一类（含已解决的类）。
    private fun findClassByTitle(title: String): ErrorClass? {
        val norm = Fingerprint.normalize(title)
        // Scans all classes, resolved ones included, in errorClasses order and returns the first
        // that matches.
        return errorClasses(true).firstOrNull { Fingerprint.normalize(it.title) == norm || titleSimilarity(it.title, title) >= 0.8 }
    }

    private fun buildClassTitle(kp: String, cause: String): String {
        val k = kp.trim().ifBlank { "综合" }
        val c = cause.trim().ifBlank { "同类易错" }
        // Example: kp '' and cause 'Sign error' give '综合：Sign error'; the result is cut to 40
        // characters.
        return "$k：$c".take(40)
    }

    /** 直接新建一个错因类。 */
    private fun createClass(title: String, source: String, kpIds: List<String> = emptyList(), causes: List<String> = emptyList()): ErrorClass {
        val id = uuid(); val now = now()
        s().insertOrThrow("error_classes", null, ContentValues().apply {
            put("id", id); put("title", title.take(40)); put("source", source)
            put("kp_ids_json", Json.arrayToString(kpIds)); put("cause_tags_json", Json.arrayToString(causes))
            put("weight", 1); put("mastery", 0); put("interval_idx", 0)
            // A new class is due at once, with weight 1 and no reviews.
            put("due_at", now); put("status", "active"); put("review_count", 0)
            put("right_count", 0); put("wrong_count", 0); put("right_streak", 0)
            put("created_at", now); put("updated_at", now)
        })
        // Re-read so questionCount comes from classColumns; the !! holds since the row was just
        // inserted.
        return errorClass(id)!!
    }

    private fun touchClass(classId: String) {
        s().update("error_classes", ContentValues().apply { put("updated_at", now()) }, "id = ?", arrayOf(classId))
    }

    /**
     * Clears the primary flag on all of the question's links, then sets it on this one; if no link
     * to classId exists, the question ends with no primary.
     */
    private fun setPrimaryLink(questionId: String, classId: String) {
        s().update("question_error_class", ContentValues().apply { put("is_primary", 0) }, "question_id = ?", arrayOf(questionId))
        s().update("question_error_class", ContentValues().apply { put("is_primary", 1) }, "question_id = ? AND class_id = ?", arrayOf(questionId, classId))
    }

    /**
     * Used by classification: adds a non-primary link if missing, makes it primary only when the
     * question has none, and refreshes the class's updated_at.
     */
    private fun linkPrimaryIfNone(questionId: String, classId: String) {
        s().insertWithOnConflict("question_error_class", null, ContentValues().apply {
            put("question_id", questionId); put("class_id", classId); put("is_primary", 0); put("added_at", now())
        }, SQLiteDatabase.CONFLICT_IGNORE)
        if (!hasPrimaryClass(questionId)) setPrimaryLink(questionId, classId)
        touchClass(classId)
    }

    /** 把一道题归入错因类；primary 为真或该题尚无主类时，设为主类。 */
    fun addQuestionToClass(qid: String, classId: String, primary: Boolean = false) {
        // An unknown class id returns without writing.
        if (errorClass(classId) == null) return
        s().beginTransaction()
        try {
            s().insertWithOnConflict("question_error_class", null, ContentValues().apply {
                put("question_id", qid); put("class_id", classId); put("is_primary", 0); put("added_at", now())
            }, SQLiteDatabase.CONFLICT_IGNORE)
            // primary forces this class to become the primary; otherwise it only fills an empty
            // slot.
            if (primary || !hasPrimaryClass(qid)) setPrimaryLink(qid, classId)
            touchClass(classId)
            s().setTransactionSuccessful()
        } finally { s().endTransaction() }
    }

    /** 把题从错因类中移除；若移除的是主类，则把最早加入的剩余关联设为主类。 */
    fun removeQuestionFromClass(qid: String, classId: String) {
        // Whether the removed link was primary is read before the delete.
        val wasPrimary = s().rawQuery("SELECT is_primary FROM question_error_class WHERE question_id = ? AND class_id = ?", arrayOf(qid, classId))
            .use { c -> c.moveToFirst() && c.getInt(0) == 1 }
        s().beginTransaction()
        try {
            s().delete("question_error_class", "question_id = ? AND class_id = ?", arrayOf(qid, classId))
            if (wasPrimary) {
                // The earliest-added remaining link becomes primary; with none left, the question
                // has no class.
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
        // An empty collection returns '' without a query.
        if (questionIds.isEmpty()) return ""
        val ph = questionIds.joinToString(",") { "?" }
        // Ties in the count go to whichever name SQLite lists first.
        return s().rawQuery("SELECT k.name, COUNT(*) AS c FROM question_knowledge qk " +
            "JOIN knowledge_points k ON k.id = qk.kp_id WHERE qk.question_id IN ($ph) " +
            "GROUP BY k.name ORDER BY c DESC LIMIT 1", questionIds.toTypedArray())
            .use { c -> if (c.moveToFirst()) c.getString(0) else "" }
    }

    /**
     * Sums count_adj over all mistake records, like the wrong counts elsewhere.
     */
    private fun questionWrongTotal(qid: String): Int =
        s().rawQuery("SELECT COALESCE(SUM(count_adj),0) FROM mistake_records WHERE question_id = ?", arrayOf(qid))
            .use { c -> if (c.moveToFirst()) c.getInt(0) else 0 }




    /** 返回该题主分类：已有则直接返回；否则按 AI 标题或本地阈值归类，都不满足返 null。 */
    fun classifyQuestion(qid: String, title: String? = null): ErrorClass? {
        // A question that already has a primary class gets it back as it is, and any title passed
        // is ignored.
        primaryClassOf(qid)?.let { return it }
        // An unknown question gives null.
        val q = question(qid) ?: return null
        val kp = q.kpNames.firstOrNull().orEmpty()
        val cause = q.causeNames.firstOrNull().orEmpty()

        // An AI title is trimmed and cut to 40 characters; a blank one falls through to the local
        // rules.
        val aiTitle = title?.trim()?.take(40)?.takeIf { it.isNotBlank() }
        val finalTitle: String
        val source: String
        if (aiTitle != null) {
            finalTitle = aiTitle; source = "ai"
        } else {
            // 阈值：kp×cause≥2 / cause≥3 / 重复错(本题错≥3) → 归入对应 kp,cause 类
            val local = run {
                // Rule 1: for some non-blank cause and knowledge point of this question, at least
                // 2 live questions, this one included, carry that point name and have a mistake
                // record mentioning that cause. Example: this and one other question sharing
                // 'Fractions' and 'careless' give 'Fractions：careless'.
                for (c in q.causeNames.filter { it.isNotBlank() }) {
                    for (k in q.kpNames) {
                        if (questionsWithKpAndCause(k, c).size >= 2) return@run buildClassTitle(k, c)
                    }
                }
                // Rule 2: at least 3 live questions mention the cause, and the title uses the
                // knowledge point most common among them.
                for (c in q.causeNames.filter { it.isNotBlank() }) {
                    val ids = questionsWithCause(c)
                    if (ids.size >= 3) return@run buildClassTitle(mostCommonKpOf(ids), c)
                }
                // Rule 3: this question was wrong at least 3 times by count_adj, and the title
                // uses its first point and first cause, with buildClassTitle's defaults when those
                // are blank.
                if (questionWrongTotal(qid) >= 3) return@run buildClassTitle(kp, cause)
                null
            } ?: return null  // 都不够 → 不归类
            finalTitle = local; source = "local"
        }
        // An existing class with a matching or near title is reused, even a resolved one;
        // otherwise a class is created with source 'ai' or 'local' and the first cause.
        val cls = findClassByTitle(finalTitle)
            ?: createClass(finalTitle, source, emptyList(), if (cause.isBlank()) emptyList() else listOf(cause))
        s().beginTransaction()
        try {
            // Only the link runs in this transaction; findClassByTitle and createClass run before
            // it.
            linkPrimaryIfNone(qid, cls.id)
            s().setTransactionSuccessful()
        } finally {
            s().endTransaction()
        }
        // Re-read so the returned class has its updated question count.
        return errorClass(cls.id)
    }

    /** 类间隔 = 卡间隔 ÷ (1 + (权重-1)×0.15)，至少 1 天。 */
    fun classIntervalDays(intensity: String, idx: Int, weight: Int): Int {
        // idx is clamped to 0–5 before the schedule lookup.
        val base = intervalDays(intensity, idx.coerceIn(0, 5))
        val factor = 1.0 + (weight.coerceIn(1, 9) - 1) * 0.15
        // Example: a base of 10 days with weight 5 gives factor 1 + 4 × 0.15 = 1.6 and 10 / 1.6 =
        // 6.25, rounded to 6. Weight 9 gives factor 2.2, so a 1-day base rounds to 0 and is raised
        // to 1.
        return max(1, Math.round(base / factor).toInt())
    }

    /** 同步本次作答 → 更新所属类掌握与权重。返回更新后的类，或 null（无类）。 */
    fun gradeClassForQuestion(qid: String, correct: Boolean): ErrorClass? {
        // Only the question's primary class is graded; a question without one gives null.
        val cls = primaryClassOf(qid) ?: return null
        val meta = classMeta(cls.id) ?: return null
        val now = now()
        val intensity = settings.getString("reviewIntensity", "standard")
        s().beginTransaction()
        try {
            if (correct) {
                // A right answer raises mastery by 1 up to 4, and the interval step by 1 up to 5.
                val newMastery = (meta.mastery + 1).coerceAtMost(4)
                val newIdx = (meta.intervalIdx + 1).coerceAtMost(5)
                var newWeight = meta.weight
                val newStreak = meta.rightStreak + 1
                // Every third right answer in a row lowers weight by 1, not below 1, and the
                // stored streak resets to 0. Example: streak 2 plus a right answer makes 3, so
                // weight 4 becomes 3 and right_streak is stored as 0.
                if (newStreak >= 3) { newWeight = (newWeight - 1).coerceAtLeast(1); }
                // The next due time uses the new step and the new weight, converted from days to
                // milliseconds.
                val due = now + classIntervalDays(intensity, newIdx, newWeight) * 86_400_000L
                s().execSQL(
                    "UPDATE error_classes SET mastery=?, interval_idx=?, due_at=?, weight=?, right_streak=?, review_count=review_count+1, right_count=right_count+1, last_reviewed_at=?, updated_at=? WHERE id=?",
                    arrayOf(newMastery, newIdx, due, newWeight, if (newStreak >= 3) 0 else newStreak, now, now, cls.id))
            } else {
                // A wrong answer raises weight by 1 up to 9, resets mastery, step and streak, and
                // makes the class due in one day.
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
        // An unknown class gives null, and nothing is written.
        val cls = errorClass(classId) ?: return null
        val now = now()
        val newWeight = (cls.weight + 1).coerceAtMost(9)
        // Only a fully mastered class drops a level: mastery 4 becomes 3, and lower values stay.
        val newMastery = if (cls.mastery >= 4) 3 else cls.mastery
        // 取原到期时间与一天后两者中较晚者
        val realDue = maxOf(cls.dueAt, now + 86_400_000L)
        // Review and right/wrong counters are left alone; only the priority-related fields change.
        s().update("error_classes", ContentValues().apply {
            put("weight", newWeight); put("mastery", newMastery); put("due_at", realDue)
            put("right_streak", 0); put("updated_at", now)
        }, "id = ?", arrayOf(classId))
        return errorClass(classId)
    }

    /** 新错注册后调用：有类→抬权重；无类→先本地归类，若该类已有其他题则同样抬权重。 */
    private fun registerNewMistake(questionId: String) {
        val cls = primaryClassOf(questionId)
        // A question that already has a class raises that class's priority at once.
        if (cls != null) { onNewMistakeInClass(cls.id); return }
        // An unclassified question is tried with classifyQuestion and no AI title; if no rule
        // fires, nothing more happens.
        val classified = classifyQuestion(questionId) ?: return
        // 该类下已有其他题 → 视为类内复现
        val sameClass = runCatching {
            s().rawQuery("SELECT COUNT(*) FROM question_error_class WHERE class_id = ? AND question_id != ?", arrayOf(classified.id, questionId))
                .use { c -> if (c.moveToFirst()) c.getInt(0) else 0 }
        }.getOrDefault(0)
        // Only a class that already holds another question counts as a repeat, so a class just
        // made for this question alone is not raised; a failed count is treated as 0.
        if (sameClass > 0) onNewMistakeInClass(classified.id)
    }

    /**
     * 本地重聚（不调 AI）：从全量题的 kp+cause 重算簇。
     * 阈值：同 kp×cause≥2 成簇；同 cause 跨题≥3 成簇；仍无主分类且本题错≥3 的题单独成簇。
     * 按 title 去重，已有簇直接复用并补主分类空位。返回新簇数。
     */
    fun localRecluster(): Int {
        val t0 = System.currentTimeMillis()
        // One query loads every live question with its knowledge names, newest mistake causes and
        // total wrong count; everything after works on this list and the class helpers.
        val rows = s().rawQuery(
            "SELECT q.id, (SELECT group_concat(k.name, '\u001f') FROM question_knowledge qk JOIN knowledge_points k ON k.id = qk.kp_id WHERE qk.question_id = q.id) AS kps, " +
                "(SELECT mr.cause_tags_json FROM mistake_records mr WHERE mr.question_id = q.id ORDER BY mr.wrong_at DESC LIMIT 1) AS causes, " +
            "(SELECT COALESCE(SUM(m.count_adj),0) FROM mistake_records m WHERE m.question_id = q.id) AS wrong " +
            "FROM questions q WHERE q.deleted_at IS NULL", null
        ).use { c -> buildList { while (c.moveToNext()) add(ClusterRow(c.getString(0), splitJoinedRaw(c.getString(1)), Json.strArray(c.getString(2) ?: ""), c.getInt(3))) } }
        // created counts only classes made in this run, not reused ones.
        var created = 0
        // Reuses a class with a matching or near title before creating one with source 'local'.
        fun ensureClass(title: String, causes: List<String>): ErrorClass {
            findClassByTitle(title)?.let { return it }
            created++
            return createClass(title, source = "local", causes = causes)
        }
        // 阈值1：同 kp×cause≥2
        val kpCause = LinkedHashMap<String, MutableList<String>>()
        // Groups questions under every (knowledge point, cause) pair they carry, keyed with U+001F
        // between the two.
        rows.forEach { r ->
            val causes = r.causes.filter { it.isNotBlank() }
            if (causes.isNotEmpty()) {
                r.kps.forEach { kp -> causes.forEach { cz -> kpCause.getOrPut("$kp\u001f$cz") { mutableListOf() }.add(r.qid) } }
            }
        }
        kpCause.forEach { (key, ids) ->
            val distinct = ids.distinct()
            // Example: q1 and q2 both carrying 'Fractions' with cause 'careless' form one class
            // titled 'Fractions：careless'; a pair held by only one question does nothing here.
            if (distinct.size >= 2) {
                val sep = key.indexOf('\u001f')
                val kp = key.substring(0, sep)
                val cz = key.substring(sep + 1)
                val cls = ensureClass(buildClassTitle(kp, cz), listOf(cz))
                // linkPrimaryIfNone keeps any primary class a question already has, so earlier
                // groups and rules win.
                distinct.forEach { linkPrimaryIfNone(it, cls.id) }
            }
        }
        // 阈值2：同 cause 跨题≥3
        val byCause = LinkedHashMap<String, MutableList<String>>()
        // Rule 2 groups questions by cause alone.
        rows.forEach { r -> r.causes.filter { it.isNotBlank() }.forEach { cz -> byCause.getOrPut(cz) { mutableListOf() }.add(r.qid) } }
        byCause.forEach { (cause, ids) ->
            val qs = ids.distinct()
            if (qs.size >= 3) {
                val qidSet = qs.toSet()
                val kpCount = HashMap<String, Int>()
                // Counts how many of these questions carry each knowledge point; among equal
                // counts, maxByOrNull keeps the first it meets in HashMap order.
                rows.filter { it.qid in qidSet }.forEach { r -> r.kps.forEach { kp -> kpCount[kp] = (kpCount[kp] ?: 0) + 1 } }
                val topKp = kpCount.entries.maxByOrNull { it.value }?.key.orEmpty()
                val cls = ensureClass(buildClassTitle(topKp, cause), listOf(cause))
                qs.forEach { linkPrimaryIfNone(it, cls.id) }
            }
        }
        // 阈值3：仍无主分类的重复错单题（本题错≥3）→ 自成簇
        rows.filter { it.wrong >= 3 }.forEach { r ->
            if (!hasPrimaryClass(r.qid)) {
                // Rule 3 covers only questions still without a primary after rules 1 and 2 that
                // were wrong at least 3 times.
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
     * Counts the planned queue, with the per-class cap taken from settings.
     */
    fun reviewQueueCount(budgetMinutes: Int, avgSecondsPerQuestion: Int): Int =
        reviewQueue(budgetMinutes, settings.getMaxPerClassPerDay(), avgSecondsPerQuestion).size

    // ===== 6. 成就 =====

    /** 幂等解锁，返回全部已解锁的成就id。 */
    fun evaluateAchievements(): Set<String> {
        // The question total leaves out soft-deleted questions, as countQuestions does by default.
        val regs = countQuestions()
        if (regs >= 1) achievementUnlock("first_question")
        if (regs >= 10) achievementUnlock("question_10")
        if (regs >= 50) achievementUnlock("question_50")
        if (regs >= 100) achievementUnlock("question_100")
        // Streak thresholds read the stored streak that bumpStreakIfNeeded maintains.
        val streak = settings.getInt("studyStreak", 0)
        if (streak >= 3) achievementUnlock("streak_3")
        if (streak >= 7) achievementUnlock("streak_7")
        if (streak >= 30) achievementUnlock("streak_30")
        // Mastered means a live question whose card is at mastery 4.
        val mastered = s().rawQuery(
            "SELECT COUNT(*) FROM review_cards r JOIN questions q ON q.id = r.question_id WHERE q.deleted_at IS NULL AND r.mastery = 4", null
        ).use { c -> if (c.moveToFirst()) c.getInt(0) else 0 }
        if (mastered >= 10) achievementUnlock("mastered_10")
        // 练习：有练习集即解锁
        val practiceSets = s().rawQuery("SELECT COUNT(*) FROM practice_sets", null).use { c -> if (c.moveToFirst()) c.getInt(0) else 0 }
        // Any practice set at all, answered or not, unlocks first_practice.
        if (practiceSets >= 1) achievementUnlock("first_practice")
        // Returns every unlocked id, including ones unlocked by earlier calls.
        return achievements()
    }

    /**
     * Called after saves, grades, finished sessions and merges; those call sites discard the
     * result.
     */
    private fun checkAchievements(): Set<String> = evaluateAchievements()

    /**
     * CONFLICT_IGNORE keeps the first unlock time when the id is already present.
     */
    fun achievementUnlock(id: String) {
        s().insertWithOnConflict("achievements", null,
            ContentValues().apply { put("id", id); put("unlocked_at", now()) }, SQLiteDatabase.CONFLICT_IGNORE)
    }

    fun achievements(): Set<String> =
        s().rawQuery("SELECT id FROM achievements", null).use { c -> buildSet { while (c.moveToNext()) add(c.getString(0)) } }


    /**
     * Grows by one for each readQuestion, queryQuestionList, listQuestions, questionsOfClass and
     * primaryQuestionsOfClass call; this class reads it only for the listQuestions log line, and
     * resetPerfQueryCount sets it back to 0.
     */
    @Volatile
    var perfQueryCount: Int = 0
        private set

    fun resetPerfQueryCount() {
        perfQueryCount = 0
    }

    /**
     * Covers CJK Unified Ideographs Extension A (U+3400–U+4DBF) and the main CJK Unified
     * Ideographs block (U+4E00–U+9FFF); other scripts fall under isLetterOrDigit.
     */
    private fun isCjk(ch: Char): Boolean = (ch.code in 0x3400..0x4DBF) || (ch.code in 0x4E00..0x9FFF)

    /** 图片压缩：当前不做任何处理 */
    fun compressImages() {}

    /**
     * An image as stored on disk and in image_assets. Variant 'figure' counts toward figure_count,
     * 'thumb' serves as the list thumbnail, and figureIndex orders imagePaths.
     */
    data class SavedImage(
        val variant: String,
        val path: String,
        val width: Int = 0,
        val height: Int = 0,
        val bytes: Long = 0,
        val qualityJson: String = "",
        val figureIndex: Int? = null,
    )
    /**
     * In-memory copy of one daily_stats row for bumpDaily: practice maps to answered_practice and
     * minutes to minutes_spent.
     */
    class DailyDraft(
        var added: Int = 0,
        var reviewed: Int = 0,
        var correct: Int = 0,
        var practice: Int = 0,
        var masterySum: Int = 0,
        var minutes: Int = 0,
    )
    /**
     * One question as localRecluster sees it: its knowledge names, newest causes and total wrong
     * count.
     */
    private data class ClusterRow(val qid: String, val kps: List<String>, val causes: List<String>, val wrong: Int)

    /** 成就解锁时间：id -> unlocked_at */
    fun achievementTimes(): Map<String, Long> {
        /**
         * Unlock time per achievement id, as first stored.
         */
        val sql = "SELECT id, unlocked_at FROM achievements"
        return s().rawQuery(sql, null).use { c -> buildMap { while (c.moveToNext()) put(c.getString(0), c.getLong(1)) } }
    }

    /** 全部复习总次数（跨日，按 daily_stats 累加） */
    fun totalReviewCount(): Int {
        // Sums reviews over every stored day.
        val sql = "SELECT COALESCE(SUM(reviewed),0) FROM daily_stats"
        return s().rawQuery(sql, null).use { c -> if (c.moveToFirst()) c.getInt(0) else 0 }
    }

    /**
     * Called as (questionId, null) before softDelete and hardDelete, and as (null, sessionId)
     * before deleteMessage and clearCompanionHistory; when null, no one is notified.
     */
    var invalidateAi: ((String?, String?) -> Unit)? = null

    /**
     * Receives (messageId, sessionId, role, content, createdAt) for each finished message that
     * appendMessage adds.
     */
    var messageObserver: ((String, String, String, String, Long) -> Unit)? = null

    // 陪伴聊天内容的编码/解码，由外部注入实现；默认原样返回。
    var encodeCompanionChat: (String) -> String = { it }
    /**
     * Applied by messages() to every stored content; its partner encodeCompanionChat is used only
     * when writing companion messages and in protectCompanionHistory.
     */
    var decodeChat: (String) -> String = { it }
}
