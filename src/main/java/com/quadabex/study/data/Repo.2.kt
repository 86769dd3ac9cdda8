package com.quadabex.study.data

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.quadabex.study.diagram.DiagramSpec
import com.quadabex.study.util.Dates
import com.quadabex.study.util.Fingerprint
import com.quadabex.study.util.Json
import com.quadabex.study.util.LogRing
import com.quadabex.study.util.SettingsStore
import com.quadabex.study.util.now
import com.quadabex.study.util.uuid
import java.io.File

class Repo(private val settings: SettingsStore, private val filesDir: File) {
    @Volatile
    private var perfQueryCount = 0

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
        val id = uuid()
        val now = now()
        val text = plainOf(stem)

        // Images are moved before the transaction opens, so the rows below store the final paths.
        val saved = adoptStagedImages(id, images)

        s().let { db ->
            db.beginTransaction()
            try {
                db.insertOrThrow("questions", null, ContentValues().apply {
                    put("id", id); put("stem", stem); put("stem_plain", text); put("figure_count", saved.count { it.variant == "figure" }); put("subject_id", subjectId)
                    put("source_type", sourceType)
                    if (difficultyStars != null) put("difficulty", difficultyStars)
                    put("needs_review", if (needsReview) 1 else 0)
                    // "ready" only means a correct answer was typed in. Rows in the answers table
                    // decide hasAnswer when reading.
                    put("answer_state", if (correctAnswer.isNotBlank()) "ready" else "none")
                    put("fingerprint", Fingerprint.simHash(text).toString())
                    if (originPracticeSetId != null) put("origin_practice_set_id", originPracticeSetId)
                    put("note", note); put("my_answer", myAnswer); put("correct_answer", correctAnswer)
                    put("created_at", now); put("updated_at", now)
                })
                indexSearchRow(id, text)

                saved.forEachIndexed { ord, img ->
                    db.insert("image_assets", null, ContentValues().apply {
                        put("id", uuid()); put("question_id", id); put("variant", img.variant)
                        put("path", img.path); put("width", img.width); put("height", img.height)
                        put("bytes", img.bytes); put("quality_json", img.qualityJson)
                        if (img.figureIndex != null) put("figure_index", img.figureIndex)
                        // The first saved image becomes the primary one, so the caller's list
                        // order decides which it is.
                        put("is_primary", if (ord == 0) 1 else 0)
                    })
                }

                // 知识点
                if (kpNames.isEmpty()) {
                    // With no knowledge points, the question is linked to the "待分类 / 待AI归类"
                    // placeholder, and a matching question_paths row is written.
                    putFallbackKp(id, subjectId)
                } else {
                    // distinct() is case-sensitive, but putKp matches names case-insensitively. So
                    // "Abc" and "abc" reach the same leaf, and CONFLICT_IGNORE drops the second
                    // link.
                    kpNames.distinct().forEach { name -> putKp(id, name, subjectId) }
                }

                // 标签
                tagNames.forEach { tag -> putTag(id, tag) }

                // 第一条错题记录
                db.insert("mistake_records", null, ContentValues().apply {
                    put("id", uuid()); put("question_id", id); put("wrong_at", now)
                    put("cause_tags_json", Json.arrayToString(causeNames))
                    put("my_answer", myAnswer); put("note", note)
                    // The source is "practice" only when the question comes from a practice set.
                    put("source_type", if (originPracticeSetId != null) "practice" else "capture")
                    // The mistake count is the SUM of count_adj, so each record adds 1.
                    put("count_adj", 1)
                })

                // 复习卡
                db.insert("review_cards", null, ContentValues().apply {
                    put("id", uuid()); put("question_id", id); put("mastery", 0); put("interval_idx", 0)
                    // The first due date is now plus intervalDays for step 0. The
                    // reviewReviewIntensity setting defaults to "standard".
                    put("due_at", Dates.addDays(now, intervalDays(settings.getString("reviewIntensity", "standard"), 0)))
                })
                // 图表入库
                if (diagramsJson.isNotBlank()) saveDiagrams(id, diagramsJson)

                // The daily count is bumped inside the transaction, so it rolls back together with
                // the question.
                bumpDaily { it.capturedCount += 1 }
                db.setTransactionSuccessful()
            } finally { db.endTransaction() }
        }

        // 登记新错题；出错不影响保存结果
        runCatching { registerNewMistake(id) }
        // Unlike registerNewMistake, an exception here reaches the caller after the commit.
        checkAchievements()

        // The row was committed above, so the lookup finds it.
        return question(id)!!
    }

    /** 把题干里的公式、文本和图片标记转成纯文本。 */
    fun plainOf(stem: String): String {
        // Example: text("a")formula("x^2")figure(1) becomes "ax^2⟨图1⟩". When formula("...") is not
        // the match, $...$ supplies group 2. Every ")" left after that becomes "⟩".
        return stem
            .replace(Regex("formula\\(\"([^\"]*)\"\\)|\\$([^$]*)\\$")) { m -> m.groupValues[1].ifBlank { m.groupValues[2] } }
            .replace("text(\"", "").replace("\")", "")
            .replace("figure(", "⟨图").replace(")", "⟩")
            .trim()
    }

    private fun putKp(questionId: String, name: String, subjectId: String) {
        // Names are trimmed and cut to 80 characters. A name that is blank after trimming gets the
        // fallback point instead.
        val cleanName = name.trim().take(80)
        if (cleanName.isBlank()) return putFallbackKp(questionId, subjectId)
        // 优先复用同名（不分大小写）且没有子节点的知识点，否则挂到“人工标注”根下。
        val all = kps(subjectId)
        // Only a leaf can be reused. A same-named node that has children is skipped, and a new
        // child is made under the "人工标注" root.
        val leaf = all.firstOrNull { it.name.equals(cleanName, true) && all.none { kp -> kp.parentId == it.id } }
            ?: findOrCreateChild(subjectId, ensureRootKp(subjectId, "人工标注"), cleanName)
        s().insertWithOnConflict("question_knowledge", null, ContentValues().apply {
            put("question_id", questionId); put("kp_id", leaf.id); put("weight", 1.0); put("source", "manual")
        }, SQLiteDatabase.CONFLICT_IGNORE)
    }

    private fun putFallbackKp(questionId: String, subjectId: String) {
        val root = ensureRootKp(subjectId, "待分类")
        val leaf = findOrCreateChild(subjectId, root, "待AI归类")
        s().insertWithOnConflict("question_knowledge", null, ContentValues().apply {
            put("question_id", questionId); put("kp_id", leaf.id); put("weight", 1.0); put("source", "fallback")
        }, SQLiteDatabase.CONFLICT_IGNORE)
        s().insertWithOnConflict("question_paths", null, ContentValues().apply {
            put("question_id", questionId); put("path", "待分类 / 待AI归类"); put("source", "fallback"); put("updated_at", now())
        }, SQLiteDatabase.CONFLICT_IGNORE)
    }

    private fun ensureRootKp(subjectId: String, name: String): String {
        // A root must have no parent and an exact name match. Otherwise one is created with
        // order_no 900.
        kps(subjectId).firstOrNull { it.parentId == null && it.name == name }?.let { return it.id }
        val id = uuid()
        s().insertOrThrow("knowledge_points", null, ContentValues().apply {
            put("id", id); put("stage", subject(subjectId)?.stage ?: ""); put("subject_id", subjectId)
            put("name", name); put("order_no", 900); put("builtin", 0); put("grade", "")
            put("custom_owner", "knowledge-tree")
        })
        return id
    }

    private fun findOrCreateChild(subjectId: String, parentId: String, name: String): Kp {
        // Unlike putKp, this match is exact and case-sensitive.
        kps(subjectId).firstOrNull { it.parentId == parentId && it.name == name }?.let { return it }
        val kp = Kp(
            id = uuid(),
            parentId = parentId,
            stage = subject(subjectId)?.stage ?: "",
            subjectId = subjectId,
            name = name,
            orderNo = 900,
        )
        s().insertOrThrow("knowledge_points", null, ContentValues().apply {
            put("id", kp.id); put("parent_id", parentId); put("stage", kp.stage)
            put("subject_id", subjectId); put("name", name); put("order_no", kp.orderNo)
            put("builtin", 0); put("grade", ""); put("custom_owner", "knowledge-tree")
        })
        return kp
    }

    private fun putTag(questionId: String, name: String) {
        // Tag names match exactly. A repeated name in tagNames only hits CONFLICT_IGNORE.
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
        if (images.isEmpty()) return images
        val imagesDir = File(filesDir, "images")
        val canonical = File(imagesDir, questionId)
        val movedDirs = HashMap<String, String>()   // 老路径 -> 新路径
        return images.map { img ->
            val file = File(img.path)
            val parent = file.parentFile ?: return@map img
            // The separator suffix keeps a sibling folder such as "images2" from counting as
            // staged.
            val staged = parent.absolutePath.startsWith(imagesDir.absolutePath + File.separator) &&
                parent.name.startsWith("q_")
            if (!staged) return@map img
            // Images in the same staging folder share one move, because the folder is renamed once
            // and the result is reused.
            val newDirPath = movedDirs.getOrPut(parent.absolutePath) {
                // A second batch for the same question goes into a numbered subfolder. For
                // example, if images/<id> and images/<id>/2 exist, the target is images/<id>/3.
                val target = if (!canonical.exists()) canonical else {
                    var i = 2; var t = File(canonical, "$i")
                    while (t.exists()) { i++; t = File(canonical, "$i") }
                    t
                }
                target.parentFile?.mkdirs()
                // If the rename returns false or throws, the folder stays where it is and the old
                // path is kept.
                val ok = runCatching { parent.renameTo(target) }.getOrDefault(false)
                if (ok) target.absolutePath else parent.absolutePath.also {
                    LogRing.w("Repo", "attachImage move failed qid=$questionId dir=${parent.name}")
                }
            }
            if (newDirPath == parent.absolutePath) img
            else img.copy(path = File(newDirPath, file.name).absolutePath)
        }
    }

    fun question(id: String): Question? =
        s().rawQuery("SELECT * FROM questions WHERE id = ?", arrayOf(id)).use { c ->
            if (c.moveToFirst()) readQuestion(c) else null
        }

    private fun readQuestion(c: Cursor): Question {
        perfQueryCount += 1
        val id = c.str("id")
        val subjectId = c.str("subject_id"); val subject = subject(subjectId)
        val kpNames = kpNamesFor(id)
        val tagNames = tagsFor(id)
        val latestCause = s().rawQuery(
            "SELECT cause_tags_json FROM mistake_records WHERE question_id = ? ORDER BY wrong_at DESC LIMIT 1", arrayOf(id)
        ).use { cur -> if (cur.moveToFirst()) Json.strArray(cur.getString(0)) else emptyList() }
        val count = s().rawQuery(
            "SELECT COALESCE(SUM(count_adj),0) FROM mistake_records WHERE question_id = ?", arrayOf(id)
        ).use { cur -> if (cur.moveToFirst()) cur.getInt(0) else 0 }
        val card = card(id)
        val thumb = s().rawQuery(
            "SELECT path FROM image_assets WHERE question_id = ? AND variant = 'thumb' LIMIT 1", arrayOf(id)
        ).use { cur -> if (cur.moveToFirst()) cur.getString(0) else null }
        // Any answer row not marked failed counts, whatever answer_state says.
        val hasAnswer = s().rawQuery("SELECT COUNT(*) FROM answers WHERE question_id = ? AND status != 'failed'", arrayOf(id))
            .use { cur -> cur.moveToFirst() && cur.getInt(0) > 0 }
        return Question(
            id = id, stem = c.str("stem"), stemPlain = c.str("stem_plain"),
            optionsJson = c.str("options_json"), figureCount = c.int("figure_count"),
            subjectId = c.str("subject_id"), subjectName = subject?.name ?: "",
            sourceType = c.str("source_type"), difficulty = c.longOrNull("difficulty")?.toInt(),
            needsReview = c.bool("needs_review"), answerState = c.str("answer_state"),
            fingerprint = c.str("fingerprint"), originPracticeSetId = c.strOrNull("origin_practice_set_id"),
            note = c.str("note"), myAnswer = c.str("my_answer"), correctAnswer = c.str("correct_answer"),
            deletedAt = c.longOrNull("deleted_at"), createdAt = c.long("created_at"), updatedAt = c.long("updated_at"),
            kpNames = kpNames, tagNames = tagNames, causeTags = latestCause, mistakeCount = count,
            mastery = card?.mastery ?: 0, due = card?.dueAt ?: 0L,
            thumbPath = thumb, hasAnswer = hasAnswer,
        )
    }
}
