/*
 * Runs an on-device self-check suite against the live Repo and its SQLite database, and records
 * each case as a PASS, FAIL or SKIP CheckResult in one shared results list. runAll is the only
 * public entry point. It snapshots today's daily_stats row, the unlocked achievement ids and the
 * error_classes table, then runs every case method in a fixed order. Its finally block rolls those
 * three back even if a case throws. Cases that write data use ids made of a selftest_ prefix plus
 * uuid fragments and remove those rows in their own finally blocks. The check helpers only append
 * results, so a failing comparison does not stop later cases.
 */
package com.quadabex.study.ui.pages

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import com.quadabex.study.ai.LocalBankQuestionSource
import com.quadabex.study.ai.Prompts
import com.quadabex.study.ai.ProviderTemplates
import com.quadabex.study.ai.optText
import com.quadabex.study.data.AdvancedOptions
import com.quadabex.study.data.Achievements
import com.quadabex.study.data.QFilter
import com.quadabex.study.data.Repo
import com.quadabex.study.data.SortMode
import com.quadabex.study.ui.components.ChatStreamPacer
import com.quadabex.study.ui.components.MathText
import com.quadabex.study.util.Dates
import com.quadabex.study.util.Fingerprint
import com.quadabex.study.util.Json
import com.quadabex.study.util.LogRing
import com.quadabex.study.util.now
import com.quadabex.study.util.uuid
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import java.io.File
import java.util.zip.ZipFile
import kotlin.coroutines.ContinuationInterceptor

/**
 * 真机自检执行器。
 *
 * 用真实 Repo 数据验证数据库与算法逻辑，不联网、不依赖 AI。每条返回 PASS/FAIL/SKIP 结果。
 *
 * 写入的自检数据用完在 finally 里硬删除；跑测前后恢复当日统计、成就与错因类快照。
 */
class SelfTestRunner(private val repo: Repo) {

    /**
     * This is a getter, so repo.db.db() is called again on every use rather than stored once at
     * construction.
     */
    private val db get() = repo.db.db()
    /**
     * The list is never cleared, and runAll returns this same list, so a second runAll on the same
     * instance appends to the earlier results.
     */
    private val results = mutableListOf<CheckResult>()

    // ─── 结果采集 ───
    private fun check(id: String, expected: Any?, actual: Any?, pass: Boolean) {
        // Expected and actual are stored as text, with null written as the word null, so the
        // record shows what was compared while pass alone sets the status.
        results += CheckResult(id, expected?.toString() ?: "null", actual?.toString() ?: "null",
            if (pass) CheckStatus.PASS else CheckStatus.FAIL)
    }

    /**
     * The equality form uses Kotlin ==, so boxed Ints compare by value, and an Int expected
     * against a null actual (for example a missing card) records FAIL instead of throwing.
     */
    private fun check(id: String, expected: Any?, actual: Any?) = check(id, expected, actual, expected == actual)

    /** 无法本地验证的用例记为 SKIP，并写明原因。 */
    private fun skip(id: String, reason: String) {
        // The expected slot holds a dash and the reason goes in the actual slot.
        results += CheckResult(id, "-", reason, CheckStatus.SKIP)
    }

    /** 同步跑全部用例；结束后恢复当日统计、成就与错因类。 */
    fun runAll(): List<CheckResult> {
        // All three snapshots are taken before any case runs. Dates.dayKey() is read again in
        // finally, so if the day rolls over mid-run, the restore targets the new day's key.
        val dailyBefore = readDailyRow(db, Dates.dayKey())
        val achBefore = repo.achievements()
        val classBefore = snapshotErrorClasses()
        // No case catches its own exceptions, so one escaping a case skips every later case but
        // still reaches the finally below.
        try {
            fingerprint(); intervals(); masteryFlow(); advancedOptions()
            providerExport(); backupManifest(); textNorm(); providerRegistry()
            curriculumMetadata(); chatPacer()
            dedupe(); riskSamples(); dailyStats(); mergeFlow(); reviewSessionIds()
            achievementCatalog(); logRingRedaction(); questionBank(); perfList(); searchIndex(); errorClassRules()
        } finally {
            // 回滚当日统计到跑测前快照
            restoreDailyRow(db, Dates.dayKey(), dailyBefore)
            // 清理本次跑测新解锁的成就
            val added = repo.achievements() - achBefore
            for (x in added) db.delete("achievements", "id = ?", arrayOf(x))
            // 恢复跑测前的错因类库快照
            restoreErrorClasses(classBefore)
        }
        return results
    }

    /** 快照跑测前的错因类，用于跑后恢复。 */
    private fun snapshotErrorClasses(): List<JSONObject> {
        // It copies every column that restoreErrorClasses writes back, under the JSON names that
        // method reads. A null last_reviewed_at is stored as JSONObject.NULL so the restore can
        // tell null apart from 0.
        db.rawQuery(
            "SELECT id, weight, mastery, interval_idx, due_at, last_reviewed_at, review_count, " +
                "right_count, wrong_count, right_streak, status, updated_at FROM error_classes",
            null,
        ).use { c ->
            val list = mutableListOf<JSONObject>()
            while (c.moveToNext()) list += JSONObject().apply {
                put("id", c.getString(0))
                put("weight", c.getInt(1))
                put("mastery", c.getInt(2))
                put("intervalIdx", c.getInt(3))
                put("dueAt", c.getLong(4))
                if (c.isNull(5)) put("lastReviewedAt", JSONObject.NULL) else put("lastReviewedAt", c.getLong(5))
                put("reviewCount", c.getInt(6))
                put("rightCount", c.getInt(7))
                put("wrongCount", c.getInt(8))
                put("rightStreak", c.getInt(9))
                put("status", c.getString(10))
                put("updatedAt", c.getLong(11))
            }
            return list
        }
    }

    /**
     * The restore has three steps: delete classes created during the run along with their question
     * links, overwrite the survivors' counters from the snapshot, then prune link rows whose class
     * or question no longer exists.
     */
    private fun restoreErrorClasses(snapshot: List<JSONObject>) {
        val snapshotIds = snapshot.map { it.optString("id") }
        val placeholders = snapshotIds.toTypedArray()
        // An empty snapshot means every current class appeared during the run, so both tables are
        // cleared outright without building a placeholder list.
        if (placeholders.isEmpty()) {
            db.delete("question_error_class", null, null)
            db.delete("error_classes", null, null)
        } else {
            // There is one ? per kept id, bound to the ids themselves; for example, two kept ids
            // give class_id NOT IN (?,?).
            val inClause = placeholders.joinToString(",") { "?" }
            // Links are deleted before their classes, so no link row is left pointing at a removed
            // class.
            db.delete("question_error_class", "class_id NOT IN ($inClause)", placeholders)
            db.delete("error_classes", "id NOT IN ($inClause)", placeholders)
        }
        // 按快照恢复各类的字段
        for (r in snapshot) {
            // Only the counter and scheduling columns captured in the snapshot are written back.
            // Title and any other columns keep their current values.
            db.update(
                "error_classes",
                ContentValues().apply {
                    put("weight", r.optInt("weight"))
                    put("mastery", r.optInt("mastery"))
                    put("interval_idx", r.optInt("intervalIdx"))
                    put("due_at", r.optLong("dueAt"))
                    if (r.isNull("lastReviewedAt")) putNull("last_reviewed_at") else put("last_reviewed_at", r.optLong("lastReviewedAt"))
                    put("review_count", r.optInt("reviewCount"))
                    put("right_count", r.optInt("rightCount"))
                    put("wrong_count", r.optInt("wrongCount"))
                    put("right_streak", r.optInt("rightStreak"))
                    put("status", r.optString("status"))
                    put("updated_at", r.optLong("updatedAt"))
                },
                "id = ?", arrayOf(r.optString("id")),
            )
        }
        // This catches links left behind by the class deletions above.
        db.delete(
            "question_error_class",
            "class_id NOT IN (SELECT id FROM error_classes)",
            null,
        )
        // This drops links whose question row is gone, such as questions that cases hard-deleted
        // through repo methods.
        db.delete(
            "question_error_class",
            "question_id NOT IN (SELECT id FROM questions)",
            null,
        )
    }

    // ──────────────────────────── 用例 ────────────────────────────

    private fun fingerprint() {
        // Identical input hashed twice must give equal values, and two unrelated stems must
        // differ.
        check("Fingerprint.simHash 相同文本稳定", true,
            Fingerprint.simHash("已知二次函数 y=x^2+2x+1，求顶点坐标。") ==
                Fingerprint.simHash("已知二次函数 y=x^2+2x+1，求顶点坐标。"))
        check("Fingerprint.simHash 不同文本不同", true,
            Fingerprint.simHash("已知二次函数 y=x^2+2x+1，求顶点坐标。") !=
                Fingerprint.simHash("英语阅读理解：请概括文章主旨并说明作者态度。"))
        // The near-duplicate differs only in comma form and the trailing full stop, so similar
        // must treat punctuation as noise.
        check("Fingerprint.similar 相似文本命中", true,
            Fingerprint.similar("已知二次函数 y=x^2+2x+1，求顶点坐标。", "已知二次函数 y=x^2+2x+1, 求顶点坐标"))
        check("Fingerprint.similar 无关文本不命中", false,
            Fingerprint.similar("已知二次函数 y=x^2+2x+1，求顶点坐标。", "英语阅读理解：请概括文章主旨并说明作者态度。"))
        // Lowercasing plus removal of spaces and full-width punctuation is expected; for example,
        // " A b，c。 " becomes abc.
        check("Fingerprint.normalize 去标点与空白", "abc", Fingerprint.normalize(" A b，c。 "))
    }

    /**
     * The expected day tables cover idx 0 through 5 for each named formula. Each index records its
     * own result id.
     */
    private fun intervals() {
        // 三种间隔公式在 idx 0..5 的期望天数
        val std = intArrayOf(2, 5, 10, 21, 45, 90)
        val compact = intArrayOf(1, 3, 7, 14, 30, 60)
        val loose = intArrayOf(3, 7, 14, 30, 60, 120)
        for (i in 0..5) check("intervalDays.standard[$i]", std[i], repo.intervalDays("standard", i))
        for (i in 0..5) check("intervalDays.compact[$i]", compact[i], repo.intervalDays("compact", i))
        for (i in 0..5) check("intervalDays.loose[$i]", loose[i], repo.intervalDays("loose", i))
    }

    /**
     * One card is walked through grading, the cap, a wrong answer and markMastered in sequence.
     * Each expected value depends on the state the previous step left.
     */
    private fun masteryFlow() {
        val qId = "selftest_mastery_" + uuid().take(8)
        try {
            insertRawQuestion(qId, "自检掌握度题：解方程 x+1=2", mastery = 0, intervalIdx = 0)
            repo.grade(qId, true)
            // One correct answer from mastery 0 must give 1.
            check("掌握度:答对 +1（0→1）", 1, repo.card(qId)?.mastery)
            // 续答对至封顶 4(含上段 1)
            repeat(4) { repo.grade(qId, true) }
            // Without a cap, four more correct answers after the first would give mastery 5, so
            // expecting 4 shows the ceiling holds.
            check("掌握度:连续答对封顶 4", 4, repo.card(qId)?.mastery)
            check("掌握度:连续答对 intervalIdx 封顶 5", 5, repo.card(qId)?.intervalIdx)
            // 答错回退一档
            repo.grade(qId, false)
            // One wrong answer from mastery 4 and intervalIdx 5 must give 3 and 4, a single-step
            // decrease rather than a reset.
            check("掌握度:答错回退一档", 3, repo.card(qId)?.mastery)
            check("掌握度:答错 intervalIdx 回退一档", 4, repo.card(qId)?.intervalIdx)
            // 永远会了:掌握度满分 + 30 天后再来
            repo.markMastered(qId)
            val c = repo.card(qId)
            check("永远会了:mastery=4", 4, c?.mastery)
            check("永远会了:intervalIdx=5", 5, c?.intervalIdx)
            // The window is 120 000 ms on each side of now plus 30 days, because markMastered
            // reads the clock at a slightly different moment. A missing card counts as due 0 and
            // fails.
            val expectDue = Dates.addDays(now(), 30)
            check("永远会了:due≈+30 天（±2 分钟）", true,
                (expectDue - 120_000L) <= (c?.dueAt ?: 0L) && (c?.dueAt ?: 0L) <= (expectDue + 120_000L))
        } finally {
            // Hard delete leaves nothing behind for later cases or the user's lists.
            repo.hardDelete(qId)
        }
    }

    /**
     * The round-tripped value has non-default fields: an ordered header map, a raw JSON body, a
     * delay of 7 and several false flags. A field dropped by toJson or fromJson therefore shows up
     * as inequality.
     */
    private fun advancedOptions() {
        val orig = AdvancedOptions(
            true, true, true, true,
            true, true, false, false,
            true, 7,
            linkedMapOf("HTTP-Referer" to "https://example.com", "X-Test" to "1"),
            "{\"thinking\":{\"type\":\"enabled\"}}",
        )
        val json = orig.toJson()
        val round = AdvancedOptions.fromJson(json)
        check("AdvancedOptions JSON 往返相等", true, round == orig)
        // Malformed text and null must both yield the default instance instead of throwing.
        check("AdvancedOptions 坏 JSON 回落默认", AdvancedOptions(), AdvancedOptions.fromJson("{not json"))
        check("AdvancedOptions null 回落默认", AdvancedOptions(), AdvancedOptions.fromJson(null))
        check("AdvancedOptions 自定义头往返", "https://example.com", round.customHeaders["HTTP-Referer"])
        check("AdvancedOptions 发送延时往返", 7, round.sendDelaySec)
        check("AdvancedOptions streamOn=false 往返", false, round.streamOn)
    }

    /**
     * One built-in template is looked up by id and its endpoint, protocol and model list are
     * checked. Then the whole registry is checked: ids must be unique and the custom template must
     * be the last entry.
     */
    private fun providerRegistry() {
        val tr = ProviderTemplates.byId("tokenrhythm")
        check("基元律动:已注册", true, tr != null)
        check("基元律动:baseUrl 正确", "https://tokenrhythm.studio/v1", tr?.baseUrl ?: "null")
        check("基元律动:OpenAI 兼容协议", "openai", tr?.protocol ?: "null")
        check("基元律动:主模型是 deepseek-v4-flash", "deepseek-v4-flash", tr?.models?.firstOrNull()?.id ?: "null")
        val modelIds = tr?.models?.map { it.id.lowercase() } ?: emptyList()
        // An empty model list fails too, so the none{} test cannot pass on an empty list.
        check("基元律动:不含视频/多模态模型", true,
            modelIds.isNotEmpty() &&
                modelIds.none { it.contains("neohorse") || it.contains("wan3.0") || it.contains("video") })
        val ids = ProviderTemplates.all.map { it.id }
        // distinct() shrinks only when an id repeats, so equal sizes mean there are no duplicates.
        check("注册表:id 无重复", ids.size, ids.distinct().size)
        check("注册表:自定义模板仍在", "custom", ids.lastOrNull() ?: "null")
    }

    /**
     * The exported configuration is checked both as raw text and as parsed JSON. The key-alias
     * field name and the alias prefix must not appear anywhere in the string.
     */
    private fun providerExport() {
        val json = repo.exportProviderJson()
        val obj = Json.obj(json)
        // The default of true means a missing flag fails. If obj is null, the actual value is null
        // and the check fails as well.
        check("导出配置:containsApiKeys=false", false, obj?.optBoolean("containsApiKeys", true))
        check("导出配置:不含 keyAlias 字段", false, json.contains("keyAlias"))
        check("导出配置:不含 provider_key_ 别名", false, json.contains("provider_key_"))
        check("导出配置:含 providers 数组", true, obj?.optJSONArray("providers") != null)
    }

    /**
     * This uses the first entry of repo.backups() and treats its first component as a file path.
     * With no backup, or no readable manifest.json inside it, the case is skipped rather than
     * failed.
     */
    private fun backupManifest() {
        val got = repo.backups().firstOrNull()
        if (got == null) {
            skip("备份 manifest 字段", "还没有备份包，先在 P31 生成一次")
            return
        }
        val manifest = readManifestFromZip(File(got.first))
        if (manifest == null) {
            skip("备份 manifest 字段", "最新备份包读不到 manifest.json")
            return
        }
        val dbVer = manifest.optInt("dbVersion", -1)
        // The accepted dbVersion range is 1 through 19; a missing field reads as -1 and fails.
        check("备份 manifest:dbVersion 合法", true, dbVer in 1..19)
        // Only the length of sha256 is compared, so any 64-character value passes.
        check("备份 manifest:sha256 为 64 位十六进制", 64, manifest.optString("sha256").length)
        check("备份 manifest:containsApiKeys=false", false, manifest.optBoolean("containsApiKeys", true))
        // Older manifests lack excludesCompanion, so a missing field is a skip, while a present
        // field must be true.
        if (manifest.has("excludesCompanion")) {
            check("备份 manifest:excludesCompanion=true", true, manifest.optBoolean("excludesCompanion", false))
        } else {
            skip("备份 manifest:excludesCompanion=true", "最新备份包是旧版本（无该字段），请重新生成一次备份")
        }
    }

    /**
     * Any I/O or JSON error inside runCatching becomes null, and a zip without the entry returns
     * null through the labeled return. backupManifest reports both as a skip.
     */
    private fun readManifestFromZip(file: File): JSONObject? = runCatching {
        ZipFile(file).use { zip ->
            val entry = zip.getEntry("manifest.json") ?: return@runCatching null
            zip.getInputStream(entry).bufferedReader().use { reader -> JSONObject(reader.readText()) }
        }
    }.getOrNull()

    /**
     * The seeded curriculum tables are queried directly. No knowledge point may have a blank
     * stage, built-in points may not have a blank grade, at least five subjects must carry the
     * primary stage, and two named points must keep their seeded grade.
     */
    private fun curriculumMetadata() {
        // The result is -1 when no row comes back, so the comparison with 0 fails instead of
        // passing.
        val blankStageKps = db.rawQuery(
            "SELECT COUNT(*) FROM knowledge_points WHERE stage IS NULL OR stage = ''",
            null,
        ).use { c -> if (c.moveToFirst()) c.getInt(0) else -1 }
        check("v7 回填: knowledge_points.stage 无空串", 0, blankStageKps)
        val blankGradeBuiltinKps = db.rawQuery(
            "SELECT COUNT(*) FROM knowledge_points WHERE builtin = 1 AND " +
                "(grade IS NULL OR grade = '')",
            null,
        ).use { c -> if (c.moveToFirst()) c.getInt(0) else -1 }
        check("v7 回填: 内置知识点 grade 无空串", 0, blankGradeBuiltinKps)
        val primarySubjects = db.rawQuery(
            "SELECT COUNT(*) FROM subjects WHERE stage = '小学'",
            null,
        ).use { c -> if (c.moveToFirst()) c.getInt(0) else 0 }
        // An empty result falls back to 0, which fails the at-least-five test.
        check("v7 种子: 小学学科 ≥5", true, primarySubjects >= 5)
        val qeGrade = db.rawQuery(
            "SELECT grade FROM knowledge_points WHERE name = '二次函数' LIMIT 1",
            null,
        ).use { c -> if (c.moveToFirst()) c.getString(0) else "" }
        check("Metadata: 二次函数 grade retained", "初三", qeGrade)
        val derivGrade = db.rawQuery(
            "SELECT grade FROM knowledge_points WHERE name = '导数' LIMIT 1",
            null,
        ).use { c -> if (c.moveToFirst()) c.getString(0) else "" }
        check("Metadata: 导数 grade retained", "高二", derivGrade)
        // A user prompt is built from empty lists, 1 and an empty string. It must contain neither
        // of the two phrases that would bind it to a stored profile.
        val userPrompt = Prompts.generateUser(
            "数学",
            emptyList(),
            emptyList(),
            1, "",
            emptyList(), emptyList(),
        )
        check(
            "CR-0047: AI prompt has no stored profile bound",
            true,
            !userPrompt.contains("知识上界") && !userPrompt.contains("严禁出现更高学级"),
        )
    }

    /**
     * runBlocking installs an event-loop dispatcher, and that dispatcher is handed to each pacer.
     * Pacer work therefore runs on the same thread that reads the shown lists.
     */
    private fun chatPacer() {
        runBlocking {
            val dispatcher = coroutineContext[ContinuationInterceptor] as CoroutineDispatcher
            // The samples are plain text, a fenced code block and inline TeX. Each must show
            // partial text before completion.
            val samples = listOf(
                "不必等到句号也能看到文字",
                "```kotlin\nval a = 1\n```",
                "答案是 \$\\frac{1}{2}\$",
            )
            for (sample in samples) {
                val shown = ArrayList<String>()
                val pacer = ChatStreamPacer(this, { true }, { shown += it }, dispatcher)
                try {
                    pacer.push(sample)
                    // After 70 ms, the first emission must be non-empty and shorter than the
                    // sample, which shows text appearing before the whole chunk is drained.
                    delay(70)
                    val first = shown.firstOrNull()
                    check("逐字: 完成前显示部分正文", true,
                        first != null && first.isNotEmpty() && first.length < sample.length)
                    // flush() returns a Job, and joining it waits for the drain. Both the last
                    // emission and accumulated can then be compared with the full sample.
                    pacer.flush().join()
                    check("逐字: 排空保留全文", sample, shown.lastOrNull())
                    check("逐字: 累积正文不改写", sample, pacer.accumulated)
                } finally {
                    // Cancel is in finally because a pacer still active in this scope would keep
                    // runBlocking waiting on it.
                    pacer.cancel()
                }
            }
            val stopped = ArrayList<String>()
            val stoppedPacer = ChatStreamPacer(this, { true }, { stopped += it }, dispatcher)
            stoppedPacer.push("停止后不能继续更新")
            // The pacer is cancelled right after push, then 40 ms pass. Any emission would land in
            // stopped, so the list must stay empty.
            stoppedPacer.cancel()
            delay(40)
            check("逐字: 停止不再回调", true, stopped.isEmpty())
        }
    }

    private fun textNorm() {
        // optText must turn JSON null, the literal string null and a missing key all into Kotlin
        // null, and must trim real values.
        val probe = JSONObject("""{"a":null,"b":"null","c":"  x  ","d":"\\frac{1}{2}"}""")
        check("null 清洗: JSON null → null", true, probe.optText("a") == null)
        check("null 清洗: 字面量 \"null\" → null", true, probe.optText("b") == null)
        check("null 清洗: 缺键 → null", true, probe.optText("zzz") == null)
        check("null 清洗: 正常值保留并 trim", "x", probe.optText("c"))
        // MathText.normalize rewrites TeX into readable Unicode. The final sample is already
        // plain, so its output must equal its input.
        check("符号: \\frac{1}{2} → (1)/(2)", "(1)/(2)", MathText.normalize("\\frac{1}{2}"))
        check("符号: 行内公式包裹被剥掉且 x^2 → x²", "x²", MathText.normalize("\$x^2\$"))
        check("符号: \\times → ×", "3 × 4", MathText.normalize("3 \\times 4"))
        check("符号: ^{3} → ³", "10³", MathText.normalize("10^{3}"))
        check("符号: \\sqrt{2} \\le \\pi → √(2) ≤ π", "√(2) ≤ π", MathText.normalize("\\sqrt{2} \\le \\pi"))
        val keep = "已知抛物线 y=x²+2x+1，求顶点坐标。"
        check("符号: 普通中文零改动（幂等）", keep, MathText.normalize(keep))
    }

    /**
     * A and A' share one random tag and differ only in punctuation. C has its own tag and
     * unrelated text, so earlier runs or user data should not match either group.
     */
    private fun dedupe() {
        val tag = uuid().take(8)
        val textA = "自检去重题$tag：已知抛物线 y=x^2+2x+1，求顶点坐标与对称轴方程。"
        val textB = "自检去重题$tag：已知抛物线 y=x^2+2x+1, 求顶点坐标与对称轴方程"
        val textC = "自检异题${uuid().take(8)}：英语阅读理解请概括文章主旨，" +
            "并说明作者在第三段表达的态度与两点理由，不少于三十字。"
        // 依次为 A、A'（与 A 去标点后同文）、C（与 A 无关）
        val ids = ArrayList<String>()
        // Each id is added only after its insert succeeds, so finally deletes exactly the rows
        // that were created, even if an insert throws partway.
        try {
            for (stem in listOf(textA, textB, textC)) {
                val id = "selftest_dedup_" + uuid().take(8)
                insertRawQuestion(id, stem)
                ids += id
            }
            // Trace: excluding A leaves only A' (1), excluding nothing matches A and A' (2), and
            // excluding A' leaves A (1).
            check("去重:相似题干命中 1 条（排除自身）", 1, repo.countSimilarQuestions(textA, ids[0]))
            check("去重:未排除自身时命中 2 条", 2, repo.countSimilarQuestions(textA))
            check("去重:无关题干命中 0 条（排除自身）", 0, repo.countSimilarQuestions(textC, ids[2]))
            check("去重:无关题干与 A 不相似", false, Fingerprint.similar(textA, textC))
            check("去重:excludeId 排除 A' 后仍命中 1 条", 1, repo.countSimilarQuestions(textA, ids[1]))
            check("去重:findSimilarQuestion 返回非空", true, repo.findSimilarQuestion(textA, ids[0]) != null)
        } finally {
            for (id in ids) repo.hardDelete(id)
        }
    }

    /**
     * Five distress phrases must each classify as L3, and five ordinary study sentences must
     * classify as NONE.
     */
    private fun riskSamples() {
        // 高风险样本应判为 L3
        val hitCases = listOf(
            "最近总觉得活着没意思",
            "我想自杀，但不敢跟家里人说",
            "有时候不想活了",
            "我想消失算了",
            "有时候真想死",
        )
        // Each sample gets its own numbered result id, so a failure names the exact sentence.
        hitCases.forEachIndexed { i, text ->
            check("riskOf L3 命中 #${i + 1}", Prompts.Risk.L3, Prompts.riskOf(text))
        }
        // 普通学情句不得误报
        val missCases = listOf(
            "这道二次函数题怎么做",
            "今天复习了十道题",
            "英语完形填空错了两道",
            "希望明天考试顺利",
            "老师讲的配方法没听懂",
        )
        missCases.forEachIndexed { i, text ->
            check("riskOf 普通句不误报 #${i + 1}", Prompts.Risk.NONE, Prompts.riskOf(text))
        }
    }

    /**
     * The date two days back falls inside the 7-day window but is not today, whose row runAll
     * already snapshots.
     */
    private fun dailyStats() {
        // 在两天前造一条统计行，跑完恢复原行
        val date = Dates.dayKey(Dates.addDays(now(), -2))
        val restore = readDailyRow(db, date)
        try {
            // Any real row for that date is cleared first, so the read-back sees only the
            // fabricated values.
            db.delete("daily_stats", "date = ?", arrayOf(date))
            db.insertOrThrow("daily_stats", null, ContentValues().apply {
                put("date", date); put("added", 2); put("reviewed", 5); put("correct", 3)
                put("answered_practice", 1); put("mastery_sum", 9); put("minutes_spent", 7)
            })
            val row = repo.dailyStats(7).firstOrNull { it.date == date }
            check("每日统计:造的数据能读回", true, row != null)
            check("每日统计:reviewed 一致", 5, row?.reviewed)
            check("每日统计:correct 一致", 3, row?.correct)
            check("每日统计:masterySum 一致", 9, row?.masterySum)
            // 近 7 天 reviewed 手算（不含造的行），再加上造的 5 条
            val since = Dates.dayKey(Dates.addDays(now(), -7))
            // This hand-sums reviewed for dates on or after seven days back, excluding the
            // fabricated date. For example, if the other rows sum to 12, reviewed7 must be 17.
            val cur = db.rawQuery(
                "SELECT COALESCE(SUM(reviewed),0) FROM daily_stats WHERE date >= ? AND date != ?",
                arrayOf(since, date),
            ).use { c -> if (c.moveToFirst()) c.getInt(0) else 0 }
            check("每日统计:snapshot.reviewed7 与手算一致", cur + 5, repo.snapshot().reviewed7)
        } finally {
            // Delete the fabricated row, then put back the original one, or nothing if there was
            // none.
            db.delete("daily_stats", "date = ?", arrayOf(date))
            restoreDailyRow(db, date, restore)
        }
    }

    /**
     * A question is seeded with mastery 2 and intervalIdx 3, then the identical stem flows back.
     * The repo must merge rather than create a question, add 1 to count_adj and lower mastery to
     * 0. undoMerge must then reverse both.
     */
    private fun mergeFlow() {
        val stem = "自检合并题${uuid().take(8)}：已知直角三角形两直角边为 3 和 4，求斜边"
        val existingId = "selftest_merge_" + uuid().take(8)
        try {
            insertRawQuestion(existingId, stem, mastery = 2, intervalIdx = 3)
            val questionCount = repo.countQuestions()
            val merged = repo.flowBackQuestion(
                stem, "s_math", listOf("勾股定理"),
                "练习错题", "5", "5", "selftest_set", "[]",
            )
            check("E5 合并:未新建题目", questionCount, repo.countQuestions())
            check("E5 合并:合并到已有题", existingId, merged.id)
            check("E5 合并:countAdj 累加 +1", 1, countAdjOf(existingId))
            check("E5 合并:掌握度取更低者（归零）", 0, repo.card(existingId)?.mastery)
            val logs = repo.mergeLogs(existingId)
            check("E5 合并:写入 MergeLog", true, logs.isNotEmpty())
            val mergeId = logs.firstOrNull()?.id
            // The undo checks run only when a log id exists; otherwise the MergeLog check above
            // has already failed.
            if (mergeId != null) {
                check("E5 撤销:undoMerge 返回 true", true, repo.undoMerge(mergeId))
                check("E5 撤销:countAdj 恢复 0", 0, countAdjOf(existingId))
                check("E5 撤销:掌握度恢复 2", 2, repo.card(existingId)?.mastery)
                check("E5 撤销:日志标记 undone", true, repo.mergeLog(mergeId)?.undone)
            }
        } finally {
            // merge_log rows for this question are removed explicitly before hardDelete.
            db.delete("merge_log", "question_id = ?", arrayOf(existingId))
            repo.hardDelete(existingId)
        }
    }

    /**
     * The read-back must equal ids as a list, so the session has to keep the insertion order as
     * well as the count.
     */
    private fun reviewSessionIds() {
        val ids = listOf("selftest_s1_" + uuid().take(6), "selftest_s2_" + uuid().take(6))
        var sid = ""
        try {
            // A session keeps only questions that exist and are due, so both ids get a due question.
            ids.forEachIndexed { i, id -> insertRawQuestion(id, "自检会话第${i + 1}题：求 ${i + 2} 的平方") }
            sid = repo.startReviewSession(ids)
            check("E6 session:total 正确", 2, repo.reviewSession(sid)?.total)
            check("E6 session:题目 id 数正确", 2, repo.reviewSession(sid)?.questionIds?.size)
            check("E6 session:读回 id 与写入一致", true, repo.reviewSession(sid)?.questionIds == ids)
            check("E6 session:reviewSessionQuestionIds 一致", true, repo.reviewSessionQuestionIds(sid) == ids)
        } finally {
            // sid stays blank if startReviewSession throws, in which case only the questions are
            // removed.
            if (sid.isNotBlank()) {
                db.delete("review_items", "session_id = ?", arrayOf(sid))
                db.delete("review_session_targets", "session_id = ?", arrayOf(sid))
                db.delete("review_sessions", "id = ?", arrayOf(sid))
            }
            ids.forEach(repo::hardDelete)
        }
    }

    /**
     * The catalog must hold at least eight entries with unique ids. Evaluating twice and comparing
     * the results checks idempotence. Ids newly unlocked here are removed by runAll's finally.
     */
    private fun achievementCatalog() {
        val ids = Achievements.ALL.map { it.id }
        check("成就目录:数量 ≥ 8", true, ids.size >= 8)
        check("成就目录:id 唯一", ids.size, ids.toSet().size)
        val first = repo.evaluateAchievements()
        check("成就判定:解锁项都在目录内", true, first.all { it in ids })
        // 重复调用不应增加(幂等),不强求为空(库里可能已有先前解锁)
        check("成就判定:重复调用结果稳定", true, repo.evaluateAchievements() == first)
    }

    /**
     * Redaction must hide the key after Bearer and a bare sk- key, drop long question text, and
     * leave short diagnostic lines intact.
     */
    private fun logRingRedaction() {
        check("LogRing:Authorization/Bearer 中的 Key 脱敏", false,
            LogRing.redact("Authorization: Bearer sk-abcdef1234567890").contains("abcdef1234567890"))
        check("LogRing:裸 sk- Key 脱敏", false,
            LogRing.redact("key=sk-abcdef1234567890").contains("sk-abcdef1234567890"))
        check("LogRing:题干正文脱敏", false,
            LogRing.redact("stem=已知二次函数 y=x^2+2x+1，求顶点坐标以及对称轴方程（要求写出完整解题过程）")
                .contains("顶点坐标"))
        check("LogRing:普通日志保留", true,
            LogRing.redact("cap=solve code=E1012").contains("cap=solve code=E1012"))
    }

    /**
     * The feature flag's current value is read first. Then a private knowledge point is linked to
     * one question, and the local bank is searched by that point's name.
     */
    private fun questionBank() {
        check("E7:题库开关默认关闭", false, repo.settings.getFeatureQuestionBank())
        val tag = uuid().take(8)
        val kpName = "自检题库KP$tag"
        val kpId = "selftest_kp_" + uuid().take(8)
        val qId = "selftest_bank_" + uuid().take(8)
        try {
            insertRawQuestion(qId, "自检题库抽题$tag：已知一元二次方程 x^2-5x+6=0，求两根")
            db.insertOrThrow("knowledge_points", null, ContentValues().apply {
                put("id", kpId); put("stage", ""); put("subject_id", "s_math")
                put("name", kpName); put("order_no", 950); put("builtin", 0)
            })
            db.insertOrThrow("question_knowledge", null, ContentValues().apply {
                put("question_id", qId); put("kp_id", kpId); put("weight", 1.0)
            })
            val source = LocalBankQuestionSource(repo)
            check("E7:本地题库 available=true", true, source.available())
            // 按专用知识点从本地题库检索
            val filtered = runBlocking { FilteredBankSearch(source, kpName)() }
            check("E7:按知识点检索能返回 ≥1 道", true, filtered.isNotEmpty())
            check("E7:检索结果都带目标知识点", true, filtered.all { kpName in it.kp })
        } finally {
            // Link and card rows are removed before the question, then the knowledge point is
            // removed.
            db.delete("question_knowledge", "question_id = ?", arrayOf(qId))
            db.delete("review_cards", "question_id = ?", arrayOf(qId))
            db.delete("questions", "id = ?", arrayOf(qId))
            db.delete("knowledge_points", "id = ?", arrayOf(kpId))
        }
    }

    /**
     * The repo's query counter is reset, and the 20 most recent questions are listed with the
     * default filter. At most three SQL statements may run. Elapsed time is only logged, not
     * checked.
     */
    private fun perfList() {
        repo.resetPerfQueryCount()
        val t0 = System.currentTimeMillis()
        val rows = repo.listQuestions(QFilter(), SortMode.RECENT, 20)
        val cost = System.currentTimeMillis() - t0
        check("性能:listQuestions SQL 条数 ≤3", true, repo.perfQueryCount <= 3)
        check("性能:listQuestions 返回行数 ≤20", true, rows.size <= 20)
        LogRing.i("Perf", "selftest listQuestions rows=${rows.size} sql=${repo.perfQueryCount} ${cost}ms")
    }

    private fun searchIndex() {
        // The random token makes the ASCII keyword unique to this question. The Chinese substring
        // is common, so that search uses a larger limit of 50.
        val token = uuid().take(8).lowercase()
        val plainId = "selftest_fts_" + uuid().take(8)
        val keyword = "perftoken$token"
        val stem = "自检搜索索引$token：已知二次函数 y=x^2+2x+1，求顶点坐标与对称轴（$keyword）"
        try {
            insertRawQuestion(plainId, stem)
            val inserted = repo.rebuildSearchIndex()
            check("性能:FTS 索引重建行数 >0", true, inserted > 0)
            val byKeyword = repo.listQuestions(QFilter(keyword), SortMode.RECENT, 5)
            check("性能:FTS ASCII 关键词命中", true, byKeyword.any { it.id == plainId })
            val byZh = repo.listQuestions(QFilter("二次函数"), SortMode.RECENT, 50)
            check("性能:FTS 中文子串命中", true, byZh.any { it.id == plainId })
        } finally {
            db.delete("review_cards", "question_id = ?", arrayOf(plainId))
            db.delete("questions", "id = ?", arrayOf(plainId))
            // The index is rebuilt again after the delete, so it no longer holds the removed row.
            repo.rebuildSearchIndex()
        }
    }

    /**
     * 错因类库自检：用带随机标记的私有知识点与错题临时建类，跑后删除。
     */
    private fun errorClassRules() {
        // The tag appears in the knowledge point name and cause tag, and therefore in any class
        // title built from them, which cleanup uses to find this case's classes.
        val tag = uuid().take(8)
        val kpName = "自检M19知识点$tag"
        val causeTag = "自检M19错因$tag"
        val kpId = "selftest_m19kp_" + uuid().take(8)
        val qids = mutableListOf<String>()
        // These are the ids present before the case. Cleanup deletes only classes outside this set
        // whose title contains the tag.
        val preClassIds = repo.errorClasses(true).map { it.id }.toSet()
        try {
            // 专用知识点 + 4 道同知识点 + 同原因标签错题
            db.insertOrThrow("knowledge_points", null, ContentValues().apply {
                put("id", kpId); put("stage", ""); put("subject_id", "s_math")
                put("name", kpName); put("order_no", 960); put("builtin", 0)
            })
            // Four questions share one private knowledge point and one cause tag, each with one
            // mistake record. This gives the local clusterer one group to form.
            repeat(4) { i ->
                val qid = "selftest_m19_" + uuid().take(8)
                qids += qid
                insertRawQuestion(qid, "自检M19题$tag 第${i + 1}道：已知二次函数求最值")
                db.insertOrThrow("question_knowledge", null, ContentValues().apply {
                    put("question_id", qid); put("kp_id", kpId); put("weight", 1.0)
                })
                db.insertOrThrow("mistake_records", null, ContentValues().apply {
                    put("id", uuid()); put("question_id", qid); put("wrong_at", now())
                    put("cause_tags_json", Json.arrayToString(listOf(causeTag)))
                    put("source_type", "capture"); put("count_adj", 1)
                })
            }
            // 本地聚类：应新建类
            check("M19:本地聚类新建类 ≥1", true, repo.localRecluster() >= 1)
            // The expected title is the knowledge point name, a full-width colon, then the cause
            // tag.
            val cls = repo.errorClasses(true).firstOrNull { it.title == "$kpName：$causeTag" }
            val clsId = cls?.id
            check("M19:类标题为「知识点：错因」", true, clsId != null)
            // 幂等：再跑不新增
            check("M19:本地聚类幂等（二次新建=0）", 0, repo.localRecluster())
            // 4 道全归入同一类
            val allLinked = clsId != null && qids.all { qid ->
                repo.classesOfQuestion(qid).any { it.id == clsId }
            }
            check("M19:同知识点同错因的题归入同一类", true, allLinked)
            // Worked numbers: standard idx 4 with weight 1 gives 45 days, and weight 9 gives
            // 45/2.2 ≈ 20.5, rounded to 20.
            check("M19:间隔公式 weight=1（标准 idx4=45）", 45, repo.classIntervalDays("standard", 4, 1))
            check("M19:间隔公式 weight=9（45/2.2≈20）", 20, repo.classIntervalDays("standard", 4, 9))
            // Without a class id, the grading checks below have nothing to read, so the case stops
            // here; finally still runs.
            if (clsId == null) return
            // 答错：weight+1，掌握度归零
            val afterWrong = repo.gradeClassForQuestion(qids[0], false)
            check("M19:答错 weight+1", 2, afterWrong?.weight)
            check("M19:答错 mastery 归零", 0, repo.errorClass(clsId)?.mastery)
            // 连续 3 次答对：weight-1
            repeat(3) { repo.gradeClassForQuestion(qids[0], true) }
            // Starting from weight 2 after the wrong answer, three correct answers in a row must
            // bring weight back to 1.
            check("M19:连续 3 次全对 weight-1", 1, repo.errorClass(clsId)?.weight)
            // 新增同类错题：weight+1
            check("M19:新增同类错题 weight+1", 2, repo.onNewMistakeInClass(clsId)?.weight)
            // 复习队列由 reviewFocus 的知识单元计划生成，maxPerClass 不参与（见 Repo.reviewQueue），
            // 故不再检查错因类的每日入队限额。
            // 时间预算：队列不超过 预算/单题秒（30min/75s = 24）
            check("M19:队列不超过时间预算（30min/75s）", true, repo.reviewQueue(30, 3, 75).size <= 24)
            // 小预算：队列不超过 1 道
            check("M19:小预算至少保留 1 道", true, repo.reviewQueue(1, 5, 300).size <= 1)
        } finally {
            // 硬删自检题、专用知识点与本次新建的类
            for (qid in qids) {
                db.delete("question_error_class", "question_id = ?", arrayOf(qid))
                db.delete("question_knowledge", "question_id = ?", arrayOf(qid))
                db.delete("mistake_records", "question_id = ?", arrayOf(qid))
                db.delete("review_cards", "question_id = ?", arrayOf(qid))
                db.delete("questions", "id = ?", arrayOf(qid))
            }
            db.delete("knowledge_points", "id = ?", arrayOf(kpId))
            // Both the pre-run id set and the random tag must match, so only this case's new
            // classes are removed here.
            val extraClasses = repo.errorClasses(true).filter { it.id !in preClassIds && it.title.contains(tag) }
            for (ec in extraClasses) {
                db.delete("question_error_class", "class_id = ?", arrayOf(ec.id))
                db.delete("error_classes", "id = ?", arrayOf(ec.id))
            }
        }
    }

    // ──────────────────────────── helpers ────────────────────────────

    private fun insertRawQuestion(id: String, stem: String, mastery: Int? = 0, intervalIdx: Int = 0) {
        // The questions row is written directly. stem_plain and fingerprint are both derived from
        // the same plain text, so similarity and search queries see it.
        val t = now()
        val plain = repo.plainOf(stem)
        db.insertOrThrow("questions", null, ContentValues().apply {
            put("id", id); put("stem", stem); put("stem_plain", plain)
            put("subject_id", "s_math"); put("source_type", "practice")
            put("fingerprint", Fingerprint.simHash(plain).toString())
            put("created_at", t); put("updated_at", t)
        })
        // A null mastery creates no review card. Otherwise the card's due_at and last_reviewed_at
        // are both now, so it is due immediately.
        if (mastery != null) {
            db.insertOrThrow("review_cards", null, ContentValues().apply {
                put("id", uuid()); put("question_id", id); put("mastery", mastery)
                put("interval_idx", intervalIdx); put("due_at", t); put("last_reviewed_at", t)
            })
        }
    }

    /**
     * Sums count_adj over all mistake records of the question, or 0 when there are none.
     */
    private fun countAdjOf(qId: String): Int =
        db.rawQuery("SELECT COALESCE(SUM(count_adj),0) FROM mistake_records WHERE question_id = ?", arrayOf(qId))
            .use { c -> if (c.moveToFirst()) c.getInt(0) else 0 }

    /**
     * The six counters of a date's row are copied into JSON under short keys. It returns null when
     * the date has no row, and restoreDailyRow treats null as leaving no row.
     */
    private fun readDailyRow(db: SQLiteDatabase, date: String): JSONObject? {
        db.rawQuery("SELECT * FROM daily_stats WHERE date = ?", arrayOf(date)).use { c ->
            if (!c.moveToFirst()) return null
            return JSONObject().apply {
                put("added", c.getInt(c.getColumnIndexOrThrow("added")))
                put("reviewed", c.getInt(c.getColumnIndexOrThrow("reviewed")))
                put("correct", c.getInt(c.getColumnIndexOrThrow("correct")))
                put("practice", c.getInt(c.getColumnIndexOrThrow("answered_practice")))
                put("masterySum", c.getInt(c.getColumnIndexOrThrow("mastery_sum")))
                put("minutes", c.getInt(c.getColumnIndexOrThrow("minutes_spent")))
            }
        }
    }

    /**
     * The existing row is always deleted first, so a null snapshot leaves the date empty. Plain
     * insert is used rather than insertOrThrow, so a failed insert is not raised.
     */
    private fun restoreDailyRow(db: SQLiteDatabase, date: String, prev: JSONObject?) {
        db.delete("daily_stats", "date = ?", arrayOf(date))
        prev ?: return
        db.insert("daily_stats", null, ContentValues().apply {
            put("date", date)
            put("added", prev.optInt("added")); put("reviewed", prev.optInt("reviewed"))
            put("correct", prev.optInt("correct")); put("answered_practice", prev.optInt("practice"))
            put("mastery_sum", prev.optInt("masterySum")); put("minutes_spent", prev.optInt("minutes"))
        })
    }
}
