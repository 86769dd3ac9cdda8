package com.quadabex.study.data

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.quadabex.study.util.Dates
import com.quadabex.study.util.Json
import com.quadabex.study.util.now
import com.quadabex.study.util.uuid
import org.json.JSONArray
import org.json.JSONObject

/** 简易数据访问层，所有方法同步。 */
class Repo(private val db: DbHelper) {

    // ---------- Provider ----------
    private fun readProvider(c: Cursor) = ProviderConfig(
        id = c.str("id"), templateId = c.str("template_id"), displayName = c.str("display_name"),
        protocol = c.str("protocol"), baseUrl = c.str("base_url"), keyAlias = c.str("key_alias"),
        enabled = c.bool("enabled"), isPrimary = c.bool("is_primary"), isBackup = c.bool("is_backup"),
        defaultModel = c.str("default_model"), lastTestAt = c.longOrNull("last_test_at"),
        lastTestResult = c.strOrNull("last_test_result"), createdAt = c.long("created_at"),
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
     * A primary row is returned even when it is disabled. Only when none is primary does the first
     * enabled one serve.
     */
    fun primaryProvider(): ProviderConfig? =
        providers().firstOrNull { it.isPrimary } ?: providers().firstOrNull { it.enabled }

    /** defaultModel 为空时以 modelId 兜底。 */
    fun upsertProvider(p: ProviderConfig) {
        // For example, defaultModel "" with modelId "m1" stores default_model "m1".
        val def = if (p.defaultModel.isNotBlank()) p.defaultModel else p.modelId
        s().beginTransaction()
        try {
            // Clearing every is_primary flag before writing keeps at most one primary row. It runs
            // in the same transaction, so a failed insert rolls the clear back too.
            if (p.isPrimary) s().update("providers", ContentValues().apply { put("is_primary", 0) }, null, null)
            val cv = ContentValues().apply {
                put("id", p.id); put("template_id", p.templateId); put("display_name", p.displayName)
                put("protocol", p.protocol); put("base_url", p.baseUrl); put("key_alias", p.keyAlias)
                put("enabled", if (p.enabled) 1 else 0); put("is_primary", if (p.isPrimary) 1 else 0)
                put("is_backup", if (p.isBackup) 1 else 0); put("default_model", def)
                put("last_test_at", p.lastTestAt); put("last_test_result", p.lastTestResult)
                // A createdAt of 0 marks a new record and is stamped with the current time;
                // otherwise the caller's value is kept.
                put("created_at", if (p.createdAt != 0L) p.createdAt else now())
                put("model_id", p.modelId); put("vision_model_id", p.visionModelId)
                put("text_model_id", p.textModelId); put("advanced_json", p.advanced.toJson())
            }
            // REPLACE overwrites the whole row for an existing id, so fields left at defaults in p
            // (lastTestAt, advanced) overwrite stored values.
            s().insertWithOnConflict("providers", null, cv, SQLiteDatabase.CONFLICT_REPLACE)
            s().setTransactionSuccessful()
        } finally { s().endTransaction() }
    }

    fun deleteProvider(id: String) {
        s().delete("providers", "id = ?", arrayOf(id))
        // Bindings pointing at the removed provider are deleted with it.
        s().delete("model_bindings", "provider_id = ?", arrayOf(id))
    }

    fun hasProvider(): Boolean = providers().isNotEmpty()

    // ---------- 配置导入导出（不含 Key） ----------
    /** 导出全部配置（含能力绑定）为 JSON 文本，不包含任何 API Key。 */
    fun exportProviderJson(): String {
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
        val bs = JSONArray()
        bindings().forEach { b ->
            bs.put(org.json.JSONObject().put("capability", b.capability).put("providerId", b.providerId).put("modelId", b.modelId))
        }
        // keyAlias is not exported; import rebuilds it as provider_key_<id>.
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
        val text = json.trim()
        if (text.isEmpty()) return 0 to 1
        // Array input has no root object, so its bindings are never imported.
        val root = if (text.startsWith("[")) null else Json.obj(text)
        val arr = when {
            text.startsWith("[") -> runCatching { JSONArray(text) }.getOrNull() ?: return 0 to 1
            // Non-null was checked in the condition just above.
            root?.optJSONArray("providers") != null -> root.optJSONArray("providers")!!
            // A single exported provider object is accepted when it carries baseUrl.
            root != null && root.has("baseUrl") -> JSONArray().put(root)
            else -> return 0 to 1
        }
        var added = 0; var skipped = 0
        val idMap = HashMap<String, String>()
        // Only the first entry asking for primary gets it, and none does when a primary already
        // exists.
        var primaryTaken = providers().any { it.isPrimary }
        for (i in 0 until arr.length()) {
            // Non-object entries and entries with a blank baseUrl count as skipped.
            val o = arr.optJSONObject(i) ?: run { skipped++; continue }
            val base = o.optString("baseUrl", "").trim()
            if (base.isBlank()) { skipped++; continue }
            val displayName = o.optString("displayName", "").trim().ifBlank { "导入的配置" }
            val oldId = o.optString("id", "").trim()
            val existing = if (oldId.isBlank()) null else provider(oldId)
            // The name+URL duplicate check applies only when the id is not already stored; a known
            // id updates that row instead.
            val dup = existing == null && providers().any { it.displayName == displayName && it.baseUrl == base }
            if (dup) { skipped++; continue }
            // The exported id is kept when present, so re-importing the same file updates rather
            // than duplicates.
            val realId = existing?.id ?: if (oldId.isNotBlank()) oldId else uuid()
            if (oldId.isNotBlank()) idMap[oldId] = realId
            val wantsPrimary = o.optBoolean("isPrimary", existing?.isPrimary ?: false)
            val isPrimary = if (wantsPrimary && !primaryTaken) true else false
            if (isPrimary) primaryTaken = true
            val advNode = o.optJSONObject("advanced")
            // advanced may arrive either as a nested object or as a JSON string.
            val advJson = advNode?.toString() ?: o.optString("advanced", "")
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
            // Updates of existing ids are counted as added too.
            added++
        }
        root?.optJSONArray("bindings")?.let { bs ->
            for (i in 0 until bs.length()) {
                val b = bs.optJSONObject(i) ?: continue
                val cap = b.optString("capability", ""); if (cap.isBlank()) continue
                // Provider ids are remapped through idMap; ids not in it are used as given.
                var pid = b.optString("providerId", ""); pid = idMap[pid] ?: pid
                // Bindings whose provider does not exist after import are dropped.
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
    fun binding(capability: String): ModelBinding? = bindings().find { it.capability == capability }
    fun bind(capability: String, providerId: String, modelId: String) {
        s().insertWithOnConflict("model_bindings", null, ContentValues().apply {
            // Each call writes a fresh row id; params_json is reset to empty.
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
        s().insert("usage_records", null, ContentValues().apply {
            put("id", uuid()); put("at", now()); put("provider_id", providerId); put("model_id", modelId)
            put("capability", capability); put("tokens_in", tin); put("tokens_out", tout)
            put("cost_estimate", cost); put("result", result); put("error_code", error)
            put("usage_known", if (usageKnown) 1 else 0)
        })
    }

    /** 最近 30 天内 usageKnown=0 的记录数。 */
    fun unknownUsageCount(): Int {
        // The 30-day window starts from now(), with the bound passed as a string parameter.
        val c = s().rawQuery("SELECT COUNT(*) FROM usage_records WHERE usage_known=0 AND at>=?",
            arrayOf(Dates.addDays(now(), -30).toString()))
        c.use { return if (it.moveToFirst()) it.getInt(0) else 0 }
    }

    fun monthTokens(): Int {
        val c = s().rawQuery("SELECT COALESCE(SUM(tokens_in+tokens_out),0) FROM usage_records WHERE at >= ?",
            arrayOf(Dates.addDays(now(), -30).toString()))
        c.use { return if (it.moveToFirst()) it.getInt(0) else 0 }
    }

    fun usageByCapability(): Map<String, Int> {
        val c = s().rawQuery("SELECT capability, COUNT(*) c FROM usage_records GROUP BY capability", null)
        // Counts every record for each capability, with no date window, unlike the two queries
        // above.
        c.use { cur -> val m = mutableMapOf<String, Int>(); while (cur.moveToNext()) m[cur.getString(0)] = cur.getInt(1); return m }
    }

}
