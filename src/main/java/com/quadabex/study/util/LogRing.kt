package com.quadabex.study.util

import android.content.Context
import android.os.Build
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.collections.emptyMap
import kotlin.io.readBytes
import kotlin.io.use
import kotlin.text.Charsets
import kotlin.text.Regex

object LogRing {
    /**
     * This size triggers rotation. With a single .1 kept beside the active file, disk use stays
     * near twice this.
     */
    private const val MAX_BYTES = 20L * 1024 * 1024 // 分片前最多 20MB
    private const val MAX_AGE_MS = 7L * 24 * 60 * 60 * 1000 // 最多保留 7 天

    @Volatile
    private var baseDir: File? = null

    @Volatile
    private var logDir: File? = null

    private val lineFmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.CHINA)
    private val fileFmt = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.CHINA)
    private val lock = Any()

    /** 以 context.filesDir 初始化。 */
    fun init(context: Context) = init(context.filesDir)

    /** 以给定目录初始化：日志写入 filesDir/logs。 */
    fun init(filesDir: File) {
        synchronized(lock) {
            baseDir = filesDir
            val d = File(filesDir, "logs")
            if (!d.exists()) d.mkdirs()
            logDir = d
            // Cleanup runs under the lock so it cannot interleave with a write.
            prune()
        }
    }

    fun i(tag: String, msg: String) = write("I", tag, msg)
    fun w(tag: String, msg: String) = write("W", tag, msg)
    fun e(tag: String, msg: String) = write("E", tag, msg)

    /** 当前活跃日志文件。 */
    fun logFile(): File? = logDir?.let { File(it, "app.log") }

    fun rotatedLogFile(): File? = logDir?.let { File(it, "app.log.1") }

    /** 最后 maxLines 行；读取失败返回空串。 */
    fun tail(maxLines: Int = 400): String {
        val f = logFile() ?: return ""
        if (!f.exists()) return ""
        return runCatching {
            f.readLines(Charsets.UTF_8).takeLast(maxLines).joinToString("\n")
        }.getOrDefault("")
    }

    /**
     * 脱敏 best-effort：遮蔽 Bearer token、X-Api-Key/Authorization/api-key，
     * 以及裸 sk-xxx 长字符串（无前缀）与其他疑似密钥的高熵 token。承认这只能盖住已知模式，
     * 不能保证 100%。对长汉字串最后兜底——日志永远不该出现长正文。
     */
    fun redact(raw: String): String {
        // Order matters. Bearer runs before header names, and sk- runs before the 32-character
        // rule, so sk- keys of 6 to 31 characters are still caught.
        var s = raw
        // 1. Bearer token
        s = s.replace(Regex("(?i)bearer\\s+[A-Za-z0-9._\\-]+"), "Bearer [REDACTED]")
        // 2. X-Api-Key / Authorization / api-key / api_key（名:值或名=值）
        s = s.replace(
            Regex("(?i)(x-api-key|api[_-]?key|authorization)\\s*[:=]\\s*\\S+"),
            "\$1: [REDACTED]",
        )
        // 3. 裸 sk-xxx（无 Bearer 前缀）
        s = s.replace(Regex("sk-[A-Za-z0-9_\\-]{6,}"), "[REDACTED]")
        // 4. 高熵 token：32+ 连续字母数字及 +/_- 串
        s = s.replace(Regex("[A-Za-z0-9+/_\\-]{32,}"), "[REDACTED]")
        // 5. 长汉字串（16+）——正文兜底
        s = s.replace(Regex("[一-鿿，。；：、！？（）【】《》“”‘’—…·]{16,}"), "[REDACTED]")
        return s
    }

    private fun write(level: String, tag: String, msg: String) {
        // logDir is read outside the lock, and a line written before init is dropped.
        val dir = logDir ?: return // 未 init 时静默丢弃，不 crash
        // Redaction happens before the lock is taken; the timestamp is formatted under it.
        val redacted = redact(msg)
        synchronized(lock) {
            val line = "${lineFmt.format(Date())} $level/$tag $redacted\n"
            // Any I/O failure is swallowed, so logging never throws to callers.
            runCatching {
                val f = File(dir, "app.log")
                rotateIfNeeded(f)
                f.appendText(line, Charsets.UTF_8)
            }
        }
    }

    /**
     * 超过 MAX_BYTES 或 MAX_AGE_MS 就轮转：app.log -> app.log.1（覆盖旧 .1）。
     */
    private fun rotateIfNeeded(f: File) {
        if (!f.exists()) return
        val tooBig = f.length() >= MAX_BYTES
        // lastModified moves on every append, so age counts from the last write, not from file
        // creation.
        val tooOld = System.currentTimeMillis() - f.lastModified() > MAX_AGE_MS
        if (!tooBig && !tooOld) return
        val prev = File(f.parentFile, "app.log.1")
        // The old .1 goes first because renameTo is not guaranteed to replace an existing target.
        // If the rename fails, app.log stays and appending continues.
        runCatching { if (prev.exists()) prev.delete() }
        runCatching { f.renameTo(prev) }
    }

    /** 删除超龄 .1，并在当前日志过大时轮转。 */
    private fun prune() {
        val dir = logDir ?: return
        runCatching {
            val prev = File(dir, "app.log.1")
            // Only the age of .1 is checked here. At init the active file is rotated on size
            // alone.
            if (prev.exists() && System.currentTimeMillis() - prev.lastModified() > MAX_AGE_MS) {
                prev.delete()
            }
            val cur = File(dir, "app.log")
            if (cur.exists() && cur.length() >= MAX_BYTES) rotateIfNeeded(cur)
        }
    }

    /**
     * 导出本地 zip 诊断包：logs/app.log(.1)、device.json、counts.json、README.txt。
     * 写入 baseDir/exports。返回写好的 zip File。
     */
    @Throws(IOException::class, JSONException::class)
    fun exportDiagnostics(counts: Map<String, Int> = emptyMap()): File {
        // This throws before init, unlike write, which drops the line silently.
        val base = baseDir ?: throw IllegalStateException("LogRing 未初始化，无法导出诊断包")
        val exportDir = File(base, "exports")
        if (!exportDir.exists()) exportDir.mkdirs()

        // The name has one-second resolution. Two exports in the same second target one file, and
        // the later replaces the earlier.
        val zipFile = File(exportDir, "quadabex-diagnostics-${fileFmt.format(Date())}.zip")

        val deviceJson = JSONObject().apply {
            put("manufacturer", Build.MANUFACTURER)
            put("model", Build.MODEL)
            put("androidRelease", Build.VERSION.RELEASE)
            put("sdkInt", Build.VERSION.SDK_INT)
            put("exportedAt", System.currentTimeMillis())
            put(
                "note",
                "本诊断包含日志尾部、设备信息与计数；不含 API Key、题干正文、学习伙伴对话。",
            )
        }

        val countsJson = JSONObject().apply {
            for ((k, v) in counts) put(k, v)
        }

        // Each log is read whole into memory, up to about MAX_BYTES per file.
        ZipOutputStream(zipFile.outputStream().buffered()).use { zos ->
            val cur = logFile()
            if (cur != null && cur.exists()) {
                zos.putNextEntry(ZipEntry("logs/app.log"))
                zos.write(cur.readBytes())
                zos.closeEntry()
            }
            val prev = rotatedLogFile()
            if (prev != null && prev.exists()) {
                zos.putNextEntry(ZipEntry("logs/app.log.1"))
                zos.write(prev.readBytes())
                zos.closeEntry()
            }

            fun putJson(name: String, body: String) {
                zos.putNextEntry(ZipEntry(name))
                zos.write(body.toByteArray(Charsets.UTF_8))
                zos.closeEntry()
            }
            putJson("device.json", deviceJson.toString(2))
            putJson("counts.json", countsJson.toString(2))

            val readme = "无悔本地诊断包：只含日志、设备信息与计数；不含 API Key、题干正文、学习伙伴对话。\n"
            putJson("README.txt", readme)
        }
        return zipFile
    }
}
