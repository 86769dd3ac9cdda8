package com.quadabex.study.data

import android.content.ContentValues
import com.quadabex.study.companion.PersonaStore
import com.quadabex.study.review.KnowledgeReviewStore
import com.quadabex.study.semantic.ClusterStore
import com.quadabex.study.util.LogRing
import com.quadabex.study.util.SettingsStore
import com.quadabex.study.util.uuid
import java.io.File

/**
 * 仓库层：输入侧 CRUD + 题库查询。
 * 不把 SQLite Cursor 泄出本类（列名用 str/int 帮助函数取）。
 */
class Repo(private val db: AppDatabase, private val settings: SettingsStore, private val filesDir: File) {
  @Volatile private var ftsChecked = false
  @Volatile private var ftsUsable: Boolean? = null
  private var invalidateAi: ((String, String) -> Unit)? = null
  private var messageObserver: ((String, String, String, String, Long) -> Unit)? = null
  @Volatile private var perfQueryCount = 0
  private fun s() = db.db()
  private val clusters = ClusterStore(db)
  private val reviewFocus = KnowledgeReviewStore(db, settings)
  private val personas = PersonaStore(this)
  init { LogRing.init(filesDir); LogRing.i("Repo","db ready v19") }
  /**
   * The group_concat calls join with U+001F rather than the default comma, so a name containing a
   * comma stays whole.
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
  private var encodeCompanionChat: (String) -> String = { it }
  private var decodeChat: (String) -> String = { it }
  private val classColumns = "c.id, c.title, c.source, c.weight, c.mastery, c.interval_idx, c.due_at, c.last_reviewed_at, c.review_count, c.right_count, c.wrong_count, c.status, c.created_at, c.updated_at, (SELECT COUNT(*) FROM question_error_class qec WHERE qec.class_id = c.id) AS q_count"

  /* ===== Reference Data：科目 ===== */
  fun subjects(stage: String? = null): List<Subject> {
    // A null or blank stage means no filter, returning all subjects.
    val sql = "SELECT * FROM subjects" + (if (stage.isNullOrBlank()) "" else " WHERE stage = ?") + " ORDER BY order_no"
    val args = if (stage.isNullOrBlank()) null else arrayOf(stage)
    return s().rawQuery(sql, args).use { c ->
      val out = mutableListOf<Subject>()
      while (c.moveToNext()) out += Subject(str(c,"id"), str(c,"stage"), str(c,"name"), str(c,"color_hex"), int_(c,"order_no"), str(c,"grade"))
      out
    }
  }
  fun subject(id: String?): Subject? {
    if (id.isNullOrBlank()) return null
    s().rawQuery("SELECT * FROM subjects WHERE id = ?", arrayOf(id)).use { c ->
      if (c.moveToFirst()) return Subject(str(c,"id"), str(c,"stage"), str(c,"name"), str(c,"color_hex"), int_(c,"order_no"), str(c,"grade"))
    }
    return null
  }

  /* ===== 知识点 ===== */
  fun kps(subjectId: String? = null): List<Kp> {
    // Within a subject, "parent_id IS NOT NULL" sorts root points (false, 0) before child points.
    val sql = "SELECT * FROM knowledge_points" + (if (subjectId.isNullOrBlank()) "" else " WHERE subject_id = ?") + " ORDER BY subject_id, parent_id IS NOT NULL, order_no"
    val args = if (subjectId.isNullOrBlank()) null else arrayOf(subjectId)
    return s().rawQuery(sql, args).use { c ->
      val out = mutableListOf<Kp>()
      while (c.moveToNext()) out += Kp(str(c,"id"), strOrNull(c,"parent_id"), str(c,"stage"), str(c,"subject_id"), str(c,"name"), int_(c,"order_no"), str(c,"grade"))
      out
    }
  }
  fun kpNamesFor(questionId: String): List<String> =
    s().rawQuery("SELECT k.name FROM question_knowledge qk JOIN knowledge_points k ON k.id = qk.kp_id WHERE qk.question_id = ? ORDER BY k.order_no", arrayOf(questionId)).use { c ->
      val out = mutableListOf<String>(); while (c.moveToNext()) out += c.getString(0); out
    }

  /* ===== 标签 ===== */
  fun tags(): List<Tag> = s().rawQuery("SELECT * FROM tags ORDER BY order_no", null).use { c ->
    val out = mutableListOf<Tag>()
    while (c.moveToNext()) out += Tag(str(c,"id"), str(c,"name"), str(c,"color_hex"), int_(c,"order_no"))
    out
  }
  fun createTag(name: String, color: String = "#90A4AE"): Tag {
    val t = Tag(uuid(), name, color, 100)
    s().insert("tags", null, ContentValues().apply { put("id",t.id); put("name",t.name); put("color_hex",t.colorHex); put("order_no",t.orderNo); put("builtin",0) })
    return t
  }
  fun renameTag(id: String, name: String) { s().update("tags", ContentValues().apply { put("name", name) }, "id = ?", arrayOf(id)) }
  /**
   * Question links are removed before the tag row itself.
   */
  fun deleteTag(id: String) { s().delete("question_tags","tag_id = ?", arrayOf(id)); s().delete("tags","id = ?", arrayOf(id)) }
  fun tagsFor(questionId: String): List<String> =
    s().rawQuery("SELECT t.name FROM question_tags qt JOIN tags t ON t.id = qt.tag_id WHERE qt.question_id = ?", arrayOf(questionId)).use { c ->
      val out = mutableListOf<String>(); while (c.moveToNext()) out += c.getString(0); out
    }

  fun savedOcrQuestion(batch: String, draft: String): String? =
    s().rawQuery("SELECT question_id FROM ocr_draft_saves WHERE batch_id=? AND draft_id=?", arrayOf(batch,draft)).use { c ->
      if (c.moveToFirst()) c.getString(0) else null
    }
  private val aiCommitEvents: ThreadLocal<MutableList<() -> Unit>?> = ThreadLocal()
  /**
   * Outside aiTransaction there is no list on this thread, so the event runs at once.
   */
  fun afterAiCommit(event: () -> Unit) { aiCommitEvents.get()?.add(event) ?: event() }
  /**
   * Nested calls share the outermost call's event list. Queued events run only after the outermost
   * transaction commits, and each runs once. A failing event is ignored and does not stop the
   * rest. If anything throws, the queued events are dropped.
   */
  fun <T> aiTransaction(block: () -> T): T {
    val outer=aiCommitEvents.get(); val events=outer ?: mutableListOf<() -> Unit>().also{aiCommitEvents.set(it)}
    var ok=false; s().beginTransaction()
    // ok becomes true only after the transaction is marked successful, so a throwing block leaves
    // ok false and no events run.
    try { val r=block(); s().setTransactionSuccessful(); ok=true; return r }
    finally { try{s().endTransaction()}catch(e: Exception){ok=false; throw e}finally{ if(outer==null)aiCommitEvents.remove(); if(ok && outer==null)for(e in events)runCatching{e()} } }
  }
  /**
   * Idempotent per (batch, draft). A repeat call returns the question saved the first time instead
   * of calling save again.
   */
  fun saveOcrDraft(batch: String, draft: String, save: () -> Question): Question {
    s().beginTransaction(); try {
      // If the saved question has since been soft-deleted, this throws rather than creating a
      // duplicate.
      savedOcrQuestion(batch,draft)?.let { id -> return question(id)?.takeIf{it.deletedAt==null} ?: error("这道已保存的题目已被删除") }
      // The mapping row is inserted in the same transaction as save(), so the question and its
      // draft record commit together or not at all.
      val q=save(); s().execSQL("INSERT INTO ocr_draft_saves(batch_id,draft_id,question_id) VALUES(?,?,?)", arrayOf(batch,draft,q.id)); s().setTransactionSuccessful(); return q
    } finally { s().endTransaction() }
  }

}
