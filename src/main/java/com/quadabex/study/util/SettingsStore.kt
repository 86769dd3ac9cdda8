/*
 * Keeps the settings table's key-value rows in a process-wide in-memory map, so reads after the
 * first load touch only memory. Every read and write first calls ensureLoaded, which fills the map
 * once under a lock and passes the stored AI parallelism to AiClient. Writes go to the table, then
 * the map, then bump revision so Compose readers recompose. Typed getters parse the stored strings
 * and fall back to the caller's default.
 */
package com.quadabex.study.util

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.quadabex.study.ai.AiClient
import com.quadabex.study.data.AppDatabase
import java.util.concurrent.ConcurrentHashMap

class SettingsStore(private val db: AppDatabase) {
    // 全进程共享：任意实例 reload 或写入后，compose 端
    // 通过 [revision] 的变化自动重新读取。
    companion object {
        // 全进程共享：缓存用 @Volatile 标志，避免每次访问都进入同步块（读热路径）。
        // 只有首次加载和重载才需同步。
        @Volatile private var loaded = false
        private val cache = ConcurrentHashMap<String, String>()

        // revision 用 compose runtime 的 mutableStateOf：每次写入后递增，
        // Compose 端读取它即可在设置变化后重新读取新值。
        val revision: MutableState<Int> = mutableStateOf(0)
    }

    private fun ensureLoaded() {
        // 快速路径：已加载则无锁直接返回
        if (loaded) return
        // Double-checked: the second test stops a thread that waited on the lock from reading the
        // table again.
        synchronized(cache) {
            if (!loaded) {
                // A failing query is swallowed, so loading still finishes with any rows read so
                // far and marks the map loaded.
                runCatching {
                    val c = db.db().rawQuery("SELECT key, value FROM settings", null)
                    c.use { cur -> while (cur.moveToNext()) cache[cur.getString(0)] = cur.getString(1) }
                }
                // A missing or non-numeric value gives 20, a stored "100" becomes 64 and "0"
                // becomes 1.
                AiClient.configureParallelism(cache["aiParallelism"]?.toIntOrNull()?.coerceIn(1, 64) ?: 20)
                loaded = true
            }
        }
    }

    /** 把整张 settings 表一次性载入内存缓存并应用 AI 并发度，
     *  其后所有 getXxx 均为纯内存读取。 */
    fun preload() = ensureLoaded()

    fun getString(key: String, def: String = ""): String { ensureLoaded(); return cache[key] ?: def }
    fun putString(key: String, value: String) {
        ensureLoaded()
        // CONFLICT_REPLACE turns a write to an existing key into an overwrite, so each key keeps a
        // single row.
        db.db().insertWithOnConflict("settings", null, ContentValues().apply { put("key", key); put("value", value) }, SQLiteDatabase.CONFLICT_REPLACE)
        cache[key] = value
        // Reads the value back through getAiParallelism so AiClient receives it clamped to 1..64.
        if (key == "aiParallelism") AiClient.configureParallelism(getAiParallelism())
        // 递增 revision，通知 compose 端重新读取新值。
        revision.value += 1
    }

    fun getBool(key: String, def: Boolean = false): Boolean =
        getString(key, if (def) "true" else "false").toBoolean()
    fun putBool(key: String, value: Boolean) = putString(key, value.toString())

    /**
     * The empty fallback fails toIntOrNull, so a missing key and an unparsable value both return
     * def.
     */
    fun getInt(key: String, def: Int): Int = getString(key, "").toIntOrNull() ?: def
    fun putInt(key: String, value: Int) = putString(key, value.toString())

    /** AI 请求最大并发数，默认 20，范围 1..64 */
    fun getAiParallelism(): Int = getInt("aiParallelism", 20).coerceIn(1, 64)
    fun setAiParallelism(value: Int) = putInt("aiParallelism", value.coerceIn(1, 64))

    fun getLong(key: String, def: Long = 0L): Long = getString(key, "").toLongOrNull() ?: def
    fun all(): Map<String, String> {
        ensureLoaded()
        // Returns a copy, so callers can change it without touching the shared cache.
        return HashMap(cache)
    }

    /** 清空缓存并从数据库重载（缓存全进程共享，所有实例一致） */
    fun reload() {
        // Clearing and resetting the flag under the loading lock keeps another thread from loading
        // into the map midway.
        synchronized(cache) { cache.clear(); loaded = false }
        ensureLoaded()
    }
    val isLoaded: Boolean get() = loaded

    // 聊天界面样式配置
    fun getChatBubbleRadius(def: Int = 25) = getInt("chatBubbleRadius", def)
    fun setChatBubbleRadius(v: Int) = putInt("chatBubbleRadius", v)
    fun getChatFontSize(def: Int = 15) = getInt("chatFontSize", def)
    fun setChatFontSize(v: Int) = putInt("chatFontSize", v)
    fun getChatAvatarSize(def: Int = 35) = getInt("chatAvatarSize", def)
    fun setChatAvatarSize(v: Int) = putInt("chatAvatarSize", v)
    fun getChatShowAvatar(def: Boolean = true) = getBool("chatShowAvatar", def)
    fun setChatShowAvatar(v: Boolean) = putBool("chatShowAvatar", v)
    fun getChatShowTime(def: Boolean = true) = getBool("chatShowTime", def)
    fun setChatShowTime(v: Boolean) = putBool("chatShowTime", v)
    fun getChatColorsJson(def: String = "") = getString("chatColorsJson", def)
    fun setChatColorsJson(v: String) = putString("chatColorsJson", v)

    // 功能开关：题库功能，默认关闭。
    fun getFeatureQuestionBank(def: Boolean = false) = getBool("featureQuestionBank", def)
    fun setFeatureQuestionBank(v: Boolean) = putBool("featureQuestionBank", v)

    // 每日复习时长（分钟），写入时限制在 0..240。
    fun getDailyReviewMinutes(def: Int = 0): Int = getInt("dailyReviewMinutes", def)
    /**
     * Clamped only on write: 300 is stored as 240, while values put through putInt directly come
     * back unclamped.
     */
    fun setDailyReviewMinutes(v: Int) = putInt("dailyReviewMinutes", v.coerceIn(0, 240))

    // 单科每天最多推送题目数，写入时限制在 1..5。
    fun getMaxPerClassPerDay(def: Int = 3): Int = getInt("maxPerClassPerDay", def)
    fun setMaxPerClassPerDay(v: Int) = putInt("maxPerClassPerDay", v.coerceIn(1, 5))

    // 每题平均用时（秒），写入时限制在 30..300。
    fun getAvgSecondsPerQuestion(def: Int = 75) = getInt("avgSecondsPerQuestion", def)
    fun setAvgSecondsPerQuestion(v: Int) = putInt("avgSecondsPerQuestion", v.coerceIn(30, 300))
}
