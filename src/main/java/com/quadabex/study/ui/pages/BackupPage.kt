/*
 * Builds the backup-and-restore settings screen and the routines that write and read its zip
 * archives. A backup makes a cleaned copy of the database in the cache directory and hashes it. It
 * then zips the database first, optionally the images, and manifest.json last, and records the zip
 * through Repo. A restore reads the manifest to fill a RestoreInfo that opens a confirmation
 * dialog; on confirm, performRestore checks the extracted database's SHA-256 against the manifest,
 * snapshots and replaces the live database, and then resets CaptureSession and the AI and
 * learning-content services. The UI shares Compose MutableState objects with the helper functions,
 * and bumping the tick counter re-runs the loader that fills the history and storage panels.
 */
package com.quadabex.study.ui.pages

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.quadabex.study.app
import com.quadabex.study.data.Repo
import com.quadabex.study.ui.components.CardBox
import com.quadabex.study.ui.components.Hint
import com.quadabex.study.ui.components.PageScaffold
import com.quadabex.study.ui.components.SectionTitle
import com.quadabex.study.ui.components.rememberRepo
import com.quadabex.study.ui.theme.Dimens
import com.quadabex.study.ui.theme.TextSizes
import com.quadabex.study.util.Json
import com.quadabex.study.util.now
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Entry name that createBackup writes and readManifest looks for; the match is on the exact entry
 * name.
 */
private const val MANIFEST_NAME = "manifest.json"
/**
 * Serves as the live database name in getDatabasePath, the manifest's dbFile value and the entry
 * extractEntry looks for; createBackup writes that entry as the literal "quadabex.db", so the two
 * spellings must stay equal.
 */
private const val DB_FILE_NAME = "quadabex.db"

// ════════════════════════════════════════════════════════════════
// 数据与备份
//
// 一个按钮完成备份；恢复必须二次确认；备份包里不含 API Key。
// ════════════════════════════════════════════════════════════════

@Composable
fun P31BackupScreen(nav: NavHostController) {
    // rememberCoroutineScope is cancelled when this screen leaves composition, so coroutines
    // launched on scope stop with it.
    val repo = rememberRepo()
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current

    // Each value is kept both as a State object and as a delegated var: the State objects are
    // passed to helpers that write them, and the vars are read and written here.
    val withImagesState = remember { mutableStateOf(true) }
    var withImages by withImagesState
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val statusState = remember { mutableStateOf<String?>(null) }
    var status by statusState
    val errorMsgState = remember { mutableStateOf<String?>(null) }
    var errorMsg by errorMsgState
    // Each history entry is (path, size in bytes, created-at time), as destructured in the history
    // list below.
    val backupsState = remember { mutableStateOf<List<Triple<String, Long, Long>>>(emptyList()) }
    val backups by backupsState
    val storageState = remember { mutableStateOf<Triple<Long, Long, Long>?>(null) }
    val storage by storageState
    // The stored millisecond string; shown through fmtTime.
    val lastBackupAtState = remember { mutableStateOf("") }
    val lastBackupAt by lastBackupAtState
    // Keys the LaunchedEffect below; incrementing it after a backup or a cache clear reloads
    // history and storage.
    val tickState = remember { mutableIntStateOf(0) }
    var tick by tickState

    // 待确认的恢复：用户先选文件 → 读 manifest → 弹窗确认 → 执行恢复
    val pendingRestoreState = remember { mutableStateOf<RestoreInfo?>(null) }
    var pendingRestore by pendingRestoreState
    val restoredMessageState = remember { mutableStateOf<String?>(null) }
    var restoredMessage by restoredMessageState
    var confirmClearCache by remember { mutableStateOf(false) }

    // 刷新备份历史 + 存储明细。DB 查询走 IO；File 系统调用也走 IO。
    LaunchedEffect(tick) {
        // Builds a loader from the repo and the three target states and invokes it with the IO
        // coroutine scope, so its database and file work stays off the main thread.
        withContext(Dispatchers.IO) { BackupDataLoader(repo, backupsState, storageState, lastBackupAtState)(this) }
    }

    // GetContent hands back null when the user backs out of the picker, and nothing happens then.
    val pickRestore = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetContent()
    ) { uri: Uri? ->
        if (uri == null) return@rememberLauncherForActivityResult
        // Reading the picked zip is handed off together with the busy, error, status and
        // pending-restore states; a non-null pendingRestore opens the confirmation dialog further
        // down.
        scope.launch { readBackupZip(busyState, errorMsgState, statusState, ctx, uri, pendingRestoreState) }
    }

    PageScaffold("数据与备份", onBack = { nav.popBackStack() }) {
        // restoredMessage is set only by a successful confirmed restore and is cleared when a new
        // backup starts.
        if (restoredMessage != null) {
            CardBox { RestoreSection(restoredMessageState, scope, repo, nav) }
        }

        // ── 备份 ────────────────────────────────────────────────
        SectionTitle("备份")
        CardBox {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("同时备份图片", Modifier.weight(1f), fontSize = TextSizes.Body)
                // Disabled while busy, so the images option can't be flipped while a backup or
                // restore is in flight.
                Switch(checked = withImages, onCheckedChange = { withImages = it }, enabled = !busy)
            }
            Button(
                onClick = RunBackupAction(scope, busyState, errorMsgState, restoredMessageState, statusState, ctx, repo, withImagesState, tickState),
                enabled = !busy,
                modifier = Modifier.fillMaxWidth()
            ) { Text(if (busy) "处理中…" else "立即备份") }
            // An empty string hides the line; a value that isn't a number becomes 0, which fmtTime
            // shows as 未知时间.
            if (lastBackupAt.isNotEmpty()) {
                Text(
                    "上次备份：" + fmtTime(lastBackupAt.toLongOrNull() ?: 0),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = TextSizes.Aux
                )
            }
        }

        // 状态提示：成功/失败
        status?.let { msg ->
            Text(
                msg,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = TextSizes.Note
            )
        }
        // Cleared at the start of each backup and each confirmed restore, so only the latest
        // failure is shown.
        errorMsg?.let { msg ->
            Text(
                msg,
                color = MaterialTheme.colorScheme.error,
                fontSize = TextSizes.Aux
            )
        }

        // ── 恢复 ────────────────────────────────────────────────
        SectionTitle("恢复")
        // The busy flag and the picker launcher are passed in, and the content is invoked in this
        // card's column scope.
        CardBox { RestoreSectionContent(busyState, pickRestore)(this) }

        // ── 备份历史 ────────────────────────────────────────────
        SectionTitle("备份历史")
        if (backups.isEmpty()) {
            Text(
                "还没有备份记录",
                modifier = Modifier.padding(horizontal = 0.dp, vertical = Dimens.S2),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = TextSizes.Aux
            )
        } else {
            // A record whose zip was deleted outside the app is still listed, with a note appended
            // instead of being dropped.
            backups.forEach { (path, size, createdAt) ->
                val exists = File(path).exists()
                CardBox {
                    Text(File(path).name, fontSize = TextSizes.Body)
                    Text(
                        "${fmtTime(createdAt)} · ${fmtBytes(size)}" + if (exists) "" else " · 文件已不存在",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = TextSizes.Aux
                    )
                }
            }
        }

        // ── 存储管理 ────────────────────────────────────────────
        SectionTitle("存储管理")
        CardBox {
            // Copied to a local val because a delegated property can't be smart-cast after the
            // null check.
            val s = storage
            if (s == null) {
                Text(
                    "正在统计…",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = TextSizes.Aux
                )
            } else {
                // storageUsage() gives (images + database, database, exports).
                StorageLine("数据库", s.second)
                // Image bytes come from subtracting the database from the combined total; for
                // (5_000_000, 1_200_000, 300_000) the lines read 1.1 MB, 3.6 MB and 292.9 KB.
                StorageLine("图片", s.first - s.second)
                StorageLine("导出文件", s.third)
            }
            // Only opens the confirmation dialog; the clearing itself happens in its confirm
            // button.
            TextButton(onClick = { confirmClearCache = true }) { Text("清理识别缓存") }
        }

        // ── 说明 ────────────────────────────────────────────────
        Hint("恢复失败时，现有数据不会被改动；万一出问题，快照文件在 files/snapshots 目录下。")
        Spacer(Modifier.height(Dimens.S6))
    }

    // ── 二次确认：恢复 ──────────────────────────────────────────
    pendingRestore?.let { info ->
        AlertDialog(
            onDismissRequest = { pendingRestore = null },
            title = { Text("恢复这个备份？") },
            text = {
                Column {
                    // createdAt of 0 (absent in the manifest) shows as 未知时间, and a manifest
                    // without counts shows 0 questions.
                    Text(
                        "备份时间：${fmtTime(info.createdAt)}\n" +
                            "题目：${info.questionCount} 道\n" +
                            "含图片：${if (info.withImages) "是" else "否"}\n\n" +
                            "恢复会覆盖当前所有数据。恢复前会自动保存一份「恢复前快照」，万一恢复后不满意可以手动回滚。\n" +
                            "恢复完成后点「重新加载数据并回到首页」即可生效；API Key 需要重新填一次。",
                        fontSize = TextSizes.Aux
                    )
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    pendingRestore = null
                    busy = true
                    errorMsg = null
                    status = "正在恢复…"
                    scope.launch {
                        // runCatching turns any throw from performRestore, including its
                        // error(...) messages, into the failure text shown below.
                        val result = withContext(Dispatchers.IO) {
                            runCatching { performRestore(ctx, repo, info) }
                        }
                        // Busy and status are reset before the result is examined, so both success
                        // and failure leave the screen idle.
                        busy = false
                        status = null
                        result.fold(
                            onSuccess = { r -> restoredMessage = r.message },
                            onFailure = { e -> errorMsg = "恢复失败：${e.message}" }
                        )
                    }
                }) { Text("确认恢复") }
            },
            dismissButton = {
                TextButton(onClick = { pendingRestore = null }) { Text("取消") }
            }
        )
    }

    // ── 二次确认：清理识别中间图缓存 ────────────────────────────
    if (confirmClearCache) {
        // Reached only through the storage panel's clear button.
        AlertDialog(
            onDismissRequest = { confirmClearCache = false },
            title = { Text("清理识别缓存？") },
            text = { Text("会删除识别过程中生成的中间图片缓存，题目数据不受影响。") },
            confirmButton = {
                TextButton(onClick = {
                    confirmClearCache = false
                    scope.launch {
                        // The cache is measured and cleared on IO. The freed byte count is shown, and then the
                        // storage panel refreshes.
                        val freed = withContext(Dispatchers.IO) {
                            val cache = File(ctx.filesDir, "cache")
                            // also runs repo.clearCache only after the byte sum is computed, so
                            // the freed size is measured before anything is removed.
                            cache.walkTopDown().filter { it.isFile }.sumOf { it.length() }.also { repo.clearCache() }
                        }
                        backupToast(ctx, "已清理 ${fmtBytes(freed)}")
                        // Re-runs the loader so the storage panel shows the smaller sizes.
                        tick++
                    }
                }) { Text("清理") }
            },
            dismissButton = {
                TextButton(onClick = { confirmClearCache = false }) { Text("取消") }
            }
        )
    }

}

/* ====== 备份 ====== */

/** 生成备份：打包、记录，完成后刷新历史与存储面板。 */

internal fun runBackup(
scope: CoroutineScope, busy: MutableState<Boolean>, errorMsg: MutableState<String?>,
restoredMessage: MutableState<String?>, status: MutableState<String?>, ctx: Context, repo: Repo,
withImages: MutableState<Boolean>, tick: MutableIntState,
) {
    // Sets the busy flag synchronously, before launching, so a second call made while a backup
    // runs returns here without starting another.
    if (busy.value) return
    // An earlier failure or restore notice is wiped so it isn't shown next to this backup's
    // status.
    busy.value = true; errorMsg.value = null; restoredMessage.value = null
    status.value = "正在打包…"
    scope.launch {
        val result = withContext(Dispatchers.IO) {
            // Receives the withImages State and yields a Result that is folded below.
            createBackupResult(ctx, repo, withImages)
        }
        busy.value = false; status.value = null
        // The status shows the first 16 of the 64 hex characters of the database hash, then an
        // ellipsis.
        result.fold(
            onSuccess = { r ->
                status.value =
                    "备份完成：${r.file.name}\n" +
                        "位置：${r.file.parent}\n" +
                        "大小：${fmtBytes(r.bytes)} · 题目 ${r.questionCount} 道 · 图片 ${r.imageFiles} 张\n" +
                        "SHA-256：${r.sha.take(16)}…"
                // 备份完成后刷新备份历史和存储面板
                tick.intValue++
            },
            onFailure = { e ->
                errorMsg.value = "备份失败：${e.message ?: "写入不了文件（可能是存储空间不足）"}"
            }
        )
    }
}

/**
 * Label on the left takes the remaining width; the formatted size sits at the right edge.
 */
@Composable
internal fun StorageLine(label: String, bytes: Long) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = Dimens.S2),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label, Modifier.weight(1f), fontSize = TextSizes.Body)
        Text(
            fmtBytes(bytes),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = TextSizes.Aux
        )
    }
}

internal fun createBackup(ctx: android.content.Context, repo: Repo, withImages: Boolean): BackupResult {
    // Prefers app-specific external storage and falls back to internal filesDir when
    // getExternalFilesDir returns null.
    val root = ctx.getExternalFilesDir(null) ?: ctx.filesDir
    val backupsDir = File(root, "backups")
    // Fails only when the directory is absent and can't be created.
    if (!backupsDir.exists() && !backupsDir.mkdirs()) {
        error("E1014：无法创建备份目录 ${backupsDir.absolutePath}")
    }

    val stamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.CHINA).format(Date())
    // The name carries a second-resolution timestamp, for example
    // quadabex-backup-20240101-093000.zip for that stamp.
    val zipFile = File(backupsDir, "quadabex-backup-$stamp.zip")
    // 「清理式导出」：先生成一份去掉学习伙伴会话的数据库副本，只打包这份副本。
    val tmpDb = File(ctx.cacheDir, "backup-$stamp.db")
    // The outer try deletes a partial zip on any failure and rethrows; the finally removes the
    // temporary copy and its sidecars in every case.
    try {
        try {
            repo.createSanitizedDbCopy(tmpDb)
        } catch (e: Exception) {
            // The cause is kept, and a storage hint stands in when the exception has no message.
            throw IllegalStateException("E1014：备份数据库副本生成失败（${e.message ?: "存储空间可能不足"}）", e)
        }
        if (tmpDb.length() == 0L) error("E1014：备份用的数据库副本是空的")

        // 从清洗后的副本读出 manifest 的题目数 + 复习数
        val qCount = countInDb(tmpDb, "SELECT COUNT(*) FROM questions")
        val reviewed = countInDb(tmpDb, "SELECT COALESCE(SUM(reviewed),0) FROM daily_stats")
        // 导出前的清理硬门槛：副本里不得残留伙伴会话，否则中止导出
        val companionLeft = countInDb(tmpDb, "SELECT COUNT(*) FROM chat_sessions WHERE kind = 'companion'")

        // 清理副本可能残留的 wal/shm 文件
        File(tmpDb.absolutePath + "-wal").delete()
        File(tmpDb.absolutePath + "-shm").delete()

        // Hashes the exact file whose bytes go into the zip; performRestore recomputes this hash
        // on the extracted entry and compares.
        val dbSha = sha256Of(tmpDb)
        var imageFiles = 0

        // Closing the stream through use finishes the zip; any write error leaves the block and
        // reaches the catch below.
        ZipOutputStream(BufferedOutputStream(FileOutputStream(zipFile))).use { zos ->
            // DB：副本 → zip 第一项
            zos.putNextEntry(ZipEntry("quadabex.db"))
            FileInputStream(tmpDb).use { it.copyTo(zos) }
            zos.closeEntry()

            // 图片目录
            if (withImages) {
                val imagesDir = File(ctx.filesDir, "images")
                if (imagesDir.exists()) {
                    imagesDir.walkTopDown()
                        .filter { it.isFile }
                        .forEach { f ->
                            val rel = f.relativeTo(imagesDir).path
                            // Backslashes are turned into '/', and the "images/" prefix is what
                            // extractImages requires when restoring.
                            zos.putNextEntry(ZipEntry("images/${rel.replace('\\', '/')}"))
                            FileInputStream(f).use { it.copyTo(zos) }
                            zos.closeEntry()
                            // This count goes into both the manifest and the BackupResult.
                            imageFiles++
                        }
                }
            }

            // manifest
            val manifest = JSONObject().apply {
                put("appVersion", "1.0.0")
                // inspectBackup rejects any manifest whose dbVersion exceeds this same number.
                put("dbVersion", 19)
                put("createdAt", now())
                put("createdAtText", SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(Date()))
                put("withImages", withImages)
                put("dbFile", DB_FILE_NAME)
                // Both inspectBackup and performRestore refuse a package whose sha256 is blank.
                put("sha256", dbSha)
                put("containsApiKeys", false)
                put("excludesCompanion", true)
                put("counts", JSONObject().apply {
                    put("questions", qCount)
                    put("reviews", reviewed)
                    put("images", imageFiles)
                })
                put("note", "备份包不含 API Key，也不含学习伙伴对话；恢复后需重新填写 Key")
            }
            // Written after the database and images; readManifest scans every entry, so its
            // position doesn't matter.
            zos.putNextEntry(ZipEntry(MANIFEST_NAME))
            zos.write(manifest.toString().toByteArray(Charsets.UTF_8))
            zos.closeEntry()
        }

        // 副本里检出残留的伙伴数据：删掉已写好的 zip，中止导出
        if (companionLeft != 0) { zipFile.delete(); error("E1014：备份副本里仍有学习伙伴对话，已中止（请重试）") }

        // Measured after use has closed the stream, so it is the finished zip's size.
        val bytes = zipFile.length()
        repo.recordBackup(zipFile.absolutePath, bytes, withImages, dbSha)
        return BackupResult(zipFile, dbSha, bytes, qCount, imageFiles)
    } catch (e: Exception) {
        // 半成品 zip 删掉，别留下一个打不开的备份包
        runCatching { zipFile.delete() }
        // The original exception is rethrown so the caller's failure message shows its text.
        throw e
    } finally {
        // Each delete is wrapped so a cleanup failure can't replace the exception being thrown.
        runCatching { tmpDb.delete() }
        runCatching { File(tmpDb.absolutePath + "-wal").delete() }
        runCatching { File(tmpDb.absolutePath + "-shm").delete() }
    }
}

/**
 * Opens the file, reads column 0 of the first row, and returns 0 when there is no row or anything
 * throws; SUM over an empty table gives 0 through COALESCE.
 */
private fun countInDb(dbFile: File, sql: String): Int = runCatching {
    SQLiteDatabase.openDatabase(dbFile.absolutePath, null, SQLiteDatabase.OPEN_READWRITE).use { d ->
        d.rawQuery(sql, null).use { c -> if (c.moveToFirst()) c.getInt(0) else 0 }
    }
}.getOrDefault(0)

/* ====== 恢复 ====== */

internal fun inspectBackup(ctx: android.content.Context, uri: Uri): RestoreInfo {
    // Only reads and checks the manifest; extracting and hashing the database is left to
    // performRestore. A null manifest means the stream couldn't be opened or had no matching
    // entry.
    val manifest = readManifest(ctx, uri) ?: error("这个文件里没有 manifest.json，不是无悔的备份包")
    val dbVer = manifest.optInt("dbVersion", 0)
    // A manifest with dbVersion 20 is rejected here; a missing dbVersion reads as 0 and passes.
    if (dbVer > 19) {
        error("备份来自更新版本的 App（数据库 v$dbVer），请先升级 App 再恢复")
    }
    val wantSha = manifest.optString("sha256")
    if (wantSha.isBlank()) error("备份包缺少校验和，无法确认完整性")
    val counts = manifest.optJSONObject("counts")
    // Missing keys fall back to 0 or false instead of failing.
    return RestoreInfo(
        uri = uri,
        createdAt = manifest.optLong("createdAt", 0),
        questionCount = counts?.optInt("questions", 0) ?: 0,
        withImages = manifest.optBoolean("withImages", false)
    )
}

internal fun performRestore(ctx: android.content.Context, repo: Repo, info: RestoreInfo): RestoreResult {
    // 1. 读 manifest + 提取到临时目录
    val manifest = readManifest(ctx, info.uri) ?: error("无法读取 manifest.json")
    // Validation is done again from the uri rather than trusted from the RestoreInfo.
    val wantSha = manifest.optString("sha256")
    if (wantSha.isBlank()) error("备份包缺少校验和")

    // Any leftover restore directory is removed first; mkdirs returning false afterwards means it
    // could not be created.
    val tmpDir = File(ctx.cacheDir, "restore").apply {
        if (exists()) deleteRecursively()
        if (!mkdirs()) error("缓存目录不可写，无法恢复")
    }
    val incomingDb = File(tmpDir, "incoming.$DB_FILE_NAME")
    // 从 zip 提取 quadabex.db
    if (!extractEntry(ctx, info.uri, DB_FILE_NAME, incomingDb)) error("备份包里没有数据库文件")
    if (incomingDb.length() == 0L) error("备份包里的数据库是空的")
    val gotSha = sha256Of(incomingDb)
    // The comparison ignores case; sha256Of produces lowercase hex.
    if (!gotSha.equals(wantSha, true)) error("校验和不匹配，备份包可能已损坏")

    // 2. 重置 AI 后台任务
    runBlocking { app.aiTasks.reset() }

    // Failures above return before the AI reset and before this try, so they leave the live
    // database and the AI tasks untouched; from here on the finally always runs.
    try {
        // 3. 在关库前先把 WAL checkpoint 掉、把现版本复制一份到 snapshots/pre-restore-*.db，
        //    万一恢复后不满意还能手动回滚。
        val dbPath = ctx.getDatabasePath(DB_FILE_NAME)
        val snapDir = File(ctx.filesDir, "snapshots").apply { if (!exists()) mkdirs() }
        val snapName = "pre-restore-${SimpleDateFormat("yyyyMMdd-HHmmss", Locale.CHINA).format(Date())}.db"
        val snapFile = File(snapDir, snapName)
        runCatching {
            // A full checkpoint writes WAL contents into the main file so the snapshot copy holds
            // committed data; a failure is ignored.
            repo.db.db().execSQL("PRAGMA wal_checkpoint(FULL)")
        }
        if (dbPath.exists()) {
            // With no live database file there is no snapshot, and the rollback below is skipped.
            dbPath.copyTo(snapFile, overwrite = true)
        }
        // 只保留最近 3 份快照
        runCatching {
            // Sorted newest first by modification time, so with five files the two oldest are
            // deleted, including the one just made.
            snapDir.listFiles()
                ?.sortedByDescending { it.lastModified() }
                ?.drop(3)
                ?.forEach { it.delete() }
        }

        // 4. 关数据库、替换文件。
        runCatching { repo.db.close() }
        // 清掉 wal/shm 侧车——它们对应的是旧库
        val walSuffixes = listOf("-wal", "-shm")
        val result = runCatching {
            // 删旧文件
            if (dbPath.exists()) {
                // Deletion failing aborts the replacement and leads to the rollback branch.
                if (!dbPath.delete()) error("旧数据库删不掉，可能被占用")
            }
            walSuffixes.forEach { runCatching { File(dbPath.absolutePath + it).delete() } }
            copyFile(incomingDb, dbPath)
            // Sidecars are deleted both before and after the copy, so none left over from the old
            // database sits beside the new file.
            walSuffixes.forEach { runCatching { File(dbPath.absolutePath + it).delete() } }
        }
        if (result.isFailure) {
            // 恢复失败，用快照兜回去
            if (snapFile.exists()) {
                // The snapshot is copied back over whatever was written, and sidecars are removed
                // again.
                runCatching { copyFile(snapFile, dbPath) }
                walSuffixes.forEach { runCatching { File(dbPath.absolutePath + it).delete() } }
            }
            // Rethrows the replacement's own message when there is one.
            error(result.exceptionOrNull()?.message ?: "写入数据库失败，已尝试回滚快照")
        }

        // 带图片的备份：把 images/ 下的文件放回 files/images
        if (info.withImages) extractImages(ctx, info.uri)

        // 5. 清 cache/restore
        runCatching { tmpDir.deleteRecursively() }
        // 6. 重新读一次设置
        runCatching { repo.settings.reload() }

        // RestoreResult also carries the snapshot's file name.
        val msg = "已恢复备份（${fmtTime(info.createdAt)} · 题目 ${info.questionCount} 道）。\n" +
            "请重启应用让新数据生效；API Key 需要重新填一次。"
        return RestoreResult(msg, snapName)
    } finally {
        // 不论恢复是成功还是失败（异常 / 正常返回），都必须：
        //   1. 同步重置 CaptureSession，让当前待复核的批次干净落地
        //   2. 用最新 generation 重新启动 AI 任务引擎
        runBlocking(Dispatchers.Main) {
            // The handlers are saved and detached so that clear() runs with no persist or discard
            // handler attached, then the same handlers are put back.
            val prevPersist = CaptureSession.onPersist
            val prevDiscard = CaptureSession.onDiscardBatch
            CaptureSession.onPersist = null
            CaptureSession.onDiscardBatch = null
            CaptureSession.clear()
            // Copies the generation from aiTasks, which were reset before the database was
            // replaced.
            CaptureSession.databaseGeneration = app.aiTasks.databaseGeneration
            CaptureSession.onPersist = prevPersist
            CaptureSession.onDiscardBatch = prevDiscard
        }
        // Called after CaptureSession has been reset, in both the success and failure paths.
        app.aiTasks.resumeAfterRestore()
        // 库替换完成后（成功/失败都走这里），让学习内容重新加载
        runBlocking { app.learningContent.reloadAfterRestore() }
    }
}

private fun readManifest(ctx: android.content.Context, uri: Uri): JSONObject? {
    // An open failure becomes null through getOrNull, and the whole function then returns null.
    runCatching { ctx.contentResolver.openInputStream(uri) }.getOrNull()?.use { raw ->
        ZipInputStream(BufferedInputStream(raw)).use { zis ->
            var e = zis.nextEntry
            while (e != null) {
                if (e.name == MANIFEST_NAME) {
                    // Returns from inside both use blocks, which still close the streams; the
                    // first matching entry wins.
                    return Json.obj(zis.readBytes().toString(Charsets.UTF_8))
                }
                e = zis.nextEntry
            }
        }
    }
    return null
}

private fun extractEntry(ctx: android.content.Context, uri: Uri, entryName: String, dest: File): Boolean {
    // Returns false when the stream can't be opened or no entry matches.
    runCatching { ctx.contentResolver.openInputStream(uri) }.getOrNull()?.use { raw ->
        ZipInputStream(BufferedInputStream(raw)).use { zis ->
            var e = zis.nextEntry
            while (e != null) {
                if (e.name == entryName || e.name.endsWith("/$entryName")) {
                    dest.parentFile?.mkdirs()
                    // Only the first match is written; dest is truncated if it exists.
                    java.io.FileOutputStream(dest).use { out -> zis.copyTo(out) }
                    return true
                }
                e = zis.nextEntry
            }
        }
    }
    return false
}

/** Writes every file under images/ in the zip to the same path under filesDir. */
private fun extractImages(ctx: android.content.Context, uri: Uri) {
    // Extracted entries land under filesDir/images: "images/a/b.png" becomes
    // filesDir/images/a/b.png, and existing files are overwritten. A null stream skips everything.
    val root = ctx.filesDir.canonicalFile
    ctx.contentResolver.openInputStream(uri)?.use { raw ->
        ZipInputStream(BufferedInputStream(raw)).use { zis ->
            var e = zis.nextEntry
            while (e != null) {
                val dest = File(root, e.name).canonicalFile
                // An entry whose canonical path falls outside filesDir, such as "images/../../x",
                // is skipped, as are directory entries and names not under images/.
                if (!e.isDirectory && e.name.startsWith("images/") && dest.path.startsWith(root.path + File.separator)) {
                    dest.parentFile?.mkdirs()
                    dest.outputStream().use { out -> zis.copyTo(out) }
                }
                e = zis.nextEntry
            }
        }
    }
}

private fun copyFile(src: File, dst: File) {
    // Missing parent directories are created; an existing dst is truncated and overwritten.
    dst.parentFile?.mkdirs()
    src.inputStream().use { input ->
        dst.outputStream().use { output -> input.copyTo(output) }
    }
}

private fun sha256Of(f: File): String {
    // Reads in 8192-byte chunks until read reports end of stream.
    val md = MessageDigest.getInstance("SHA-256")
    f.inputStream().use { s ->
        val buf = ByteArray(8192)
        while (true) {
            val n = s.read(buf); if (n <= 0) break
            md.update(buf, 0, n)
        }
    }
    // Each byte becomes two lowercase hex digits, giving 64 characters.
    return md.digest().joinToString("") { "%02x".format(it) }
}

/* ====== Helpers ====== */

internal fun fmtBytes(b: Long): String = when {
    // Zero or negative gives "0 B"; for example 1023 gives "1023 B", 1536 gives "1.5 KB", and
    // sizes of 1 GiB and up use two decimals.
    b <= 0 -> "0 B"
    b < 1024 -> "$b B"
    b < 1024L * 1024 -> "%.1f KB".format(Locale.CHINA, b / 1024.0)
    b < 1024L * 1024 * 1024 -> "%.1f MB".format(Locale.CHINA, b / (1024.0 * 1024))
    else -> "%.2f GB".format(Locale.CHINA, b / (1024.0 * 1024 * 1024))
}

/**
 * Non-positive times give 未知时间; other values are treated as epoch milliseconds and formatted to
 * the minute.
 */
internal fun fmtTime(t: Long): String {
    if (t <= 0) return "未知时间"
    return SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(Date(t))
}

fun backupToast(ctx: android.content.Context, msg: String) {
    // Uses a short duration for every message.
    Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show()
}

/**
 * Both functions would compile to a static backupToast(Context, String) in the same file class, so
 * this one gets a different JVM name.
 */
@JvmName("backupToastOn")
internal fun Context.backupToast(msg: String) = backupToast(this, msg)
