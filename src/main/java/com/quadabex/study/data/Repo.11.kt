package com.quadabex.study.data

import android.content.ContentValues
import android.database.Cursor
import com.quadabex.study.util.LogRing
import com.quadabex.study.util.SettingsStore
import com.quadabex.study.util.now
import com.quadabex.study.util.uuid
import java.io.File
import java.io.IOException
import org.json.JSONException

/**
 * Data access for drafts, filters, export and backup records, storage figures, sanitized backup
 * copies and diagnostics. Each statement runs through s() on its own, with no shared transaction.
 */
class Repo(private val db: AppDatabase, private val settings: SettingsStore, private val filesDir: File) {

    private class ClassMeta(
        val id: String,
        val weight: Int,
        val mastery: Int,
        val intervalIdx: Int,
        val rightStreak: Int,
    )

    // ── 草稿 ──
    fun saveDraft(imagesJson: String, fieldsJson: String): String {
        val id = uuid(); val v = ContentValues().apply { put("id", id); put("images_json", imagesJson); put("fields_json", fieldsJson); put("updated_at", now()) }
        s().insert("drafts", null, v)
        // 保留最近 10 条
        s().execSQL("DELETE FROM drafts WHERE id NOT IN (SELECT id FROM drafts ORDER BY updated_at DESC LIMIT 10)")
        /**
         * The prune step after the insert keeps the table at 10 rows or fewer. With 10 drafts
         * stored, saving an 11th removes the oldest by updated_at.
         */
        return id
    }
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
        return ExportJob(id, path, "done", now(), bytes)
    }
    /**
     * limit is an Int, so only a number can be spliced into the SQL text.
     */
    fun exports(limit: Int = 20): List<ExportJob> = s().rawQuery("SELECT * FROM export_jobs ORDER BY created_at DESC LIMIT $limit", null).use { c ->
        buildList { while (c.moveToNext()) add(ExportJob(c.str("id"), c.str("path"), c.str("status"), c.long_("created_at"), c.long_("bytes"))) }
    }
    fun deleteExport(id: String) {
        // The file is removed before its row. If the path is missing or the delete fails, that
        // failure is swallowed and the row is still deleted.
        s().rawQuery("SELECT path FROM export_jobs WHERE id=?", arrayOf(id)).use { if (it.moveToFirst()) runCatching { File(it.getString(0)).delete() } }
        s().delete("export_jobs", "id = ?", arrayOf(id))
    }

    // ── 存储统计 ──
    fun storageUsage(): Triple<Long, Long, Long> {
        // A missing directory counts as 0 bytes. Otherwise every file below it is summed,
        // recursively.
        fun dirSize(f: File): Long = if (!f.exists()) 0 else f.walkTopDown().filter { it.isFile }.sumOf { it.length() }
        val images = dirSize(File(filesDir, "images"))
        val dbF = File(filesDir.parentFile, "databases/quadabex.db")
        val db = if (dbF.exists()) dbF.length() else 0L
        val exports = dirSize(File(filesDir, "exports"))
        // The first value already includes the database. For example, 40 MB of images and a 5 MB
        // database give (45 MB, 5 MB, exports).
        return Triple(images + db, db, exports)
    }
    fun clearCache() { File(filesDir, "cache").deleteRecursively() }

    // ── 备份记录 ──
    fun recordBackup(path: String, bytes: Long, withImages: Boolean, checksum: String) {
        s().insert("backup_records", null, ContentValues().apply {
            put("id", uuid()); put("path", path); put("bytes", bytes); put("with_images", if (withImages) 1 else 0)
            put("checksum", checksum); put("created_at", now())
        })
        settings.putString("lastBackupAt", now().toString())
    }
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
        val srcDb = File(db.db().path)
        // A missing or zero-length file means nothing has been written yet, so backup is refused
        // instead of copying an empty file.
        if (!srcDb.exists() || srcDb.length() == 0L) {
            throw IllegalStateException("数据库文件还不存在，先录一道题再备份")
        }
        dest.parentFile?.mkdirs()
        // 直接整文件复制
        srcDb.copyTo(dest, overwrite = true)
        // 清掉复制后可能遗留的 -wal/-shm
        File(dest.absolutePath + "-wal").delete()
        File(dest.absolutePath + "-shm").delete()
        // Only the copy is opened and changed here.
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
        // A missing file is a no-op.
        if (!dest.exists()) return
        // Any failure stops the remaining statements silently. There is no transaction, so deletes
        // that already ran stay applied.
        runCatching {
            val test = android.database.sqlite.SQLiteDatabase.openDatabase(
                dest.absolutePath, null, android.database.sqlite.SQLiteDatabase.OPEN_READWRITE)
            try {
                // Messages must go first, because the subquery finds them through session rows
                // that the next statement removes.
                test.execSQL("DELETE FROM chat_messages WHERE session_id IN (SELECT id FROM chat_sessions WHERE kind = 'companion')")
                test.execSQL("DELETE FROM chat_sessions WHERE kind = 'companion'")
                test.execSQL("DELETE FROM ai_tasks")
                // persona_cards may not exist. Checking sqlite_master avoids an error that would
                // skip the settings delete.
                val hasPc = test.rawQuery(
                    "SELECT 1 FROM sqlite_master WHERE type='table' AND name='persona_cards'", null
                ).use { it.moveToFirst() }
                if (hasPc) test.execSQL("DELETE FROM persona_cards")
                test.execSQL("DELETE FROM settings WHERE key='companion.personaId'")
            } finally { test.close() }
        }
        // Opening the copy read-write can create these files again, so they are removed after
        // close.
        File(dest.absolutePath + "-wal").delete()
        File(dest.absolutePath + "-shm").delete()
    }

    /** 导出聊天历史为 JSON 对象。includeCompanion=false 时跳过陪伴会话。 */
    @Throws(JSONException::class)
    fun exportChatJson(includeCompanion: Boolean = false): org.json.JSONObject {
        // A fixed literal, so no caller input reaches the SQL.
        val cond = if (includeCompanion) "" else " WHERE kind != 'companion'"
        val sessions = s().rawQuery("SELECT * FROM chat_sessions$cond ORDER BY created_at", null).use { c ->
            val list = mutableListOf<org.json.JSONObject>()
            // A null question_id or mode is written as an empty string, so every session object
            // has the same keys.
            while (c.moveToNext()) list += org.json.JSONObject()
                .put("id", c.str("id")).put("kind", c.str("kind"))
                .put("questionId", c.strOrNull("question_id") ?: "").put("mode", c.strOrNull("mode") ?: "")
                .put("title", c.str("title")).put("createdAt", c.long_("created_at")).put("updatedAt", c.long_("updated_at"))
            list
        }
        val arr = org.json.JSONArray()
        for (ss in sessions) {
            val msgs = org.json.JSONArray()
            // One query runs per session, and messages are ordered by created_at within each
            // session.
            s().rawQuery("SELECT role, content, created_at FROM chat_messages WHERE session_id = ? ORDER BY created_at", arrayOf(ss.optString("id"))).use { m ->
                while (m.moveToNext()) msgs.put(org.json.JSONObject().put("role", m.getString(0)).put("content", m.getString(1)).put("createdAt", m.getLong(2)))
            }
            // put returns the same session object, now carrying its messages array.
            arr.put(ss.put("messages", msgs))
        }
        return org.json.JSONObject().put("schema", 1).put("exportedAt", now()).put("includeCompanion", includeCompanion).put("sessions", arr)
    }

    /** 导出诊断包 JSON：计数、供应商配置、全部设置以及非陪伴会话。 */
    @Throws(JSONException::class)
    fun exportDiagnosticsJson(): String {
        val providers = org.json.JSONArray().apply {
            for (p in providers()) put(org.json.JSONObject()
                .put("id", p.id).put("templateId", p.templateId).put("displayName", p.displayName)
                .put("protocol", p.protocol).put("baseUrl", p.baseUrl).put("defaultModel", p.defaultModel)
                .put("modelId", p.modelId).put("visionModelId", p.visionModelId)
                .put("textModelId", p.textModelId)
                .put("enabled", p.enabled).put("isPrimary", p.isPrimary)
                .put("lastTestAt", p.lastTestAt ?: 0L).put("lastTestResult", p.lastTestResult ?: ""))
        }
        // Every setting is copied as stored.
        val settingsObj = org.json.JSONObject().apply { settings.all().forEach { (k, v) -> put(k, v) } }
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
        qCount = runCatching { int_("q_count") }.getOrDefault(0),
    )

    private fun classMeta(id: String): ClassMeta? = s().rawQuery(
        "SELECT id, weight, mastery, interval_idx, right_streak FROM error_classes WHERE id = ?",
        arrayOf(id)
    ).use {
        // Returns null when no class has this id.
        if (!it.moveToFirst()) null else ClassMeta(
            id = it.getString(0), weight = it.getInt(1), mastery = it.getInt(2),
            intervalIdx = it.getInt(3), rightStreak = it.getInt(4)
        )
    }

}
