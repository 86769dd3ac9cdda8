/*
 * Builds the About page, with its three tabs and expandable explanation blocks, and the Feedback
 * page, which packs a user report into a zip for sharing. On About, one string state holds the key
 * of the single open block and is shared by the version, FAQ and API key lists, so opening one
 * entry collapses any other; the guide keeps its own state. buildFeedbackZip writes the report
 * text and, if asked, copies in every entry of the repository's diagnostics zip. exportFeedback
 * runs such a build behind a busy flag, and shareFile sends the result through FileProvider.
 */
package com.quadabex.study.ui.pages

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import androidx.navigation.NavHostController
import com.quadabex.study.data.Repo
import com.quadabex.study.ui.components.CardBox
import com.quadabex.study.ui.components.Hint
import com.quadabex.study.ui.components.PageScaffold
import com.quadabex.study.ui.components.PrimaryButton
import com.quadabex.study.ui.components.rememberRepo
import com.quadabex.study.ui.theme.TextSizes
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// ============================================================
// P27 关于页 / P28 问题反馈页
// ============================================================

/** 关于页当前展开的说明块（"" 表示都收起）。 */
internal fun P27AboutScreenOpenedKey(openedKey: MutableState<String>): String = openedKey.value

/** 点同一块收起，点另一块则只展开它。 */
internal fun P27AboutScreenToggle(openedKey: MutableState<String>, key: String) {
    // Tapping the open key clears it and any other key replaces it: with a open, tapping a gives
    // "", and tapping b gives b.
    openedKey.value = if (openedKey.value == key) "" else key
}

/** 同上，供可空状态（null 表示都收起）。 */
internal fun toggleOpenedKey(openedKey: MutableState<String?>, key: String) {
    openedKey.value = if (openedKey.value == key) null else key
}

/**
 * Both overloads erase to the same JVM signature, so this one needs its own JVM name.
 */
@JvmName("toggleOpenedKeyNonNull")
internal fun toggleOpenedKey(openedKey: MutableState<String>, key: String) = P27AboutScreenToggle(openedKey, key)

/** 版本名与版本号，取自安装包。 */
private fun appVersion(context: Context): Pair<String, Int> = runCatching {
    // Flags 0 requests basic package info; any failure falls back to version 1.0 with code 1.
    val info = context.packageManager.getPackageInfo(context.packageName, 0)
    (info.versionName ?: "1.0") to info.longVersionCode.toInt()
}.getOrDefault("1.0" to 1)

/**
 * The tab order matches the indexes handled below: 0 is about, 1 is privacy, and anything else is
 * licences.
 */
private val ABOUT_TABS = listOf("关于", "隐私政策", "开源许可")

/** P27 关于：版本（长按 5 次进自检）、使用指南、常见问题、各家 Key 获取、隐私政策与开源许可。 */
@Composable
fun P27AboutScreen(nav: NavHostController) {
    val context = LocalContext.current
    // Remembered, so the package lookup runs once while the page stays composed.
    val version = remember { appVersion(context) }
    val versionText = "v${version.first}"
    val tab = remember(calculation = AboutTabIndexFactory)
    // Shared by the version, FAQ and key lists, so at most one of their blocks is open at a time.
    val openedKey = remember { mutableStateOf("") }
    // Kept apart from openedKey, so expanding the guide does not collapse the lists.
    val guideOpened = remember { mutableStateOf<String?>(null) }
    val modelLicense = remember { mutableStateOf<String?>(null) }
    val selfTestPresses = remember { mutableIntStateOf(0) }

    PageScaffold("关于", onBack = { nav.popBackStack() }) {
        CardBox { P27AboutContent(versionText, version, context, nav, selfTestPresses)(this) }
        TabRow(selectedTabIndex = tab.intValue) {
            ABOUT_TABS.forEachIndexed { i, label ->
                Tab(selected = tab.intValue == i, onClick = { P27TabSelect(tab)(i) }, text = { Text(label) })
            }
        }
        when (tab.intValue) {
            0 -> {
                CardBox { AboutVersionSection(versionText, version, openedKey, context, nav) }
                CardBox(title = "使用指南") { AboutGuideCardContent(guideOpened)(this) }
                CardBox(title = "常见问题") { AboutFaqList(openedKey) }
                CardBox(title = "各家 API Key 怎么拿") { ProviderKeyList(openedKey) }
            }
            1 -> CardBox(title = "隐私政策") { P27AboutCardContent(versionText) }
            else -> CardBox(title = "开源组件与许可") { AboutLicensesCardContent(modelLicense)(this) }
        }
    }

    // Composed after the scaffold, so the dialog shows whenever modelLicense holds a name.
    modelLicense.value?.let { name ->
        AlertDialog(
            onDismissRequest = P27ModelLicenseReset(modelLicense),
            title = { Text("许可") },
            text = { Text(name) },
            confirmButton = { TextButton(onClick = P27ModelLicenseReset(modelLicense)) { Text("关闭") } },
        )
    }
}

/** 反馈类型选项，选中值即写进反馈包。 */
private val FEEDBACK_TYPES = listOf("功能异常", "识别不准", "使用建议", "其他")

internal fun P28FeedbackScreenSetType(type: MutableState<String>, t: String) {
    type.value = t
}

/** 反馈包：feedback.txt（类型、描述、版本），勾选诊断时再并入日志、device.json、counts.json、README。 */
suspend fun buildFeedbackZip(context: Context, repo: Repo, type: String, desc: String, withDiagnostics: Boolean): File =
    withContext(Dispatchers.IO) {
        // Output goes to an exports folder in app-private storage; mkdirs is a no-op when the
        // folder already exists.
        val dir = File(context.filesDir, "exports").apply { mkdirs() }
        val out = File(dir, "quadabex-feedback-${SimpleDateFormat("yyyyMMdd-HHmmss", Locale.CHINA).format(Date())}.zip")
        // Diagnostics are built before the output file is opened, so a failure at this step leaves
        // no partial zip.
        val diag = if (withDiagnostics) repo.exportDiagnosticsZip() else null
        ZipOutputStream(out.outputStream().buffered()).use { zos ->
            zos.putNextEntry(ZipEntry("feedback.txt"))
            // The text is written as UTF-8 bytes, and the version is looked up again from the
            // package.
            zos.write("类型：$type\n版本：${appVersion(context).first}\n\n$desc\n".toByteArray(Charsets.UTF_8))
            zos.closeEntry()
            diag?.let { f ->
                ZipInputStream(f.inputStream().buffered()).use { zis ->
                    var e = zis.nextEntry
                    // Each diagnostics entry is copied under its own name; copyTo reads only up to
                    // the end of the current entry.
                    while (e != null) {
                        zos.putNextEntry(ZipEntry(e.name))
                        zis.copyTo(zos)
                        zos.closeEntry()
                        e = zis.nextEntry
                    }
                }
            }
        }
        // The temporary diagnostics zip is deleted only after the output zip has closed without an
        // exception.
        diag?.delete()
        out
    }

/** 生成反馈包：忙时置灰，成功后记下文件供分享，失败写错误。 */
fun exportFeedback(
    scope: CoroutineScope, busyState: MutableState<Boolean>, descState: MutableState<String>,
    errState: MutableState<String?>, context: Context, repo: Repo, typeState: MutableState<String>,
    withDiagnosticsState: MutableState<Boolean>, lastFileState: MutableState<File?>,
) {
    // A tap while busy is ignored; the flags are set before launch, so a fast double tap is
    // rejected.
    if (busyState.value) return
    busyState.value = true
    errState.value = null
    scope.launch {
        // Success stores the file, which brings up the generated-file card; failure prefixes the
        // message and falls back to a default text when the message is null.
        buildFeedbackZipResult(context, repo, typeState, descState, withDiagnosticsState)
            .onSuccess { lastFileState.value = it }
            .onFailure { errState.value = "反馈包生成失败：${it.message ?: "写入失败"}" }
        busyState.value = false
    }
}

/** 用系统分享面板发出文件（经 FileProvider）。 */
internal fun shareFile(context: Context, file: File) {
    // The authority is the package name plus .fileprovider and has to match the provider declared
    // for this app.
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "application/zip"
        putExtra(Intent.EXTRA_STREAM, uri)
        // The read grant lets the receiving app open the content URI.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    // NEW_TASK allows the chooser to start from a context that is not an activity.
    context.startActivity(Intent.createChooser(intent, "分享反馈包").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

/** P28 问题反馈：选类型、写描述、可选附诊断，生成反馈包并分享。 */
@Composable
fun P28FeedbackScreen(nav: NavHostController) {
    val context = LocalContext.current
    val repo = rememberRepo()
    val scope = rememberCoroutineScope()
    val type = remember { mutableStateOf(FEEDBACK_TYPES.first()) }
    val desc = remember { mutableStateOf("") }
    // Diagnostics are attached unless the user turns them off.
    val withDiagnostics = remember { mutableStateOf(true) }
    val busy = remember { mutableStateOf(false) }
    val err = remember { mutableStateOf<String?>(null) }
    val lastFile = remember { mutableStateOf<File?>(null) }
    // Built once with the state holders and used as the button's click handler.
    val export = remember { ExportAction(scope, busy, desc, err, context, repo, type, withDiagnostics, lastFile) }

    PageScaffold("问题反馈", onBack = { nav.popBackStack() }) {
        CardBox(title = "反馈类型") { FeedbackTypeOptions(FEEDBACK_TYPES, type)(this) }
        CardBox(title = "问题描述") {
            OutlinedTextField(
                desc.value, { desc.value = it }, Modifier.fillMaxWidth().heightIn(min = 120.dp),
                placeholder = { Text("发生了什么？在哪一页、做了哪一步？") },
            )
        }
        CardBox { DiagnosticsSection(withDiagnostics)(this) }
        // While busy, the button is disabled and relabelled.
        PrimaryButton(if (busy.value) "正在生成…" else "生成反馈包", enabled = !busy.value, modifier = Modifier.fillMaxWidth(), onClick = export)
        err.value?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = TextSizes.aux) }
        // A later failed export keeps the earlier file card on screen next to the error.
        lastFile.value?.let { f -> CardBox { GeneratedFileSection(f, context)(this) } }
        Hint("反馈包只在本机生成，由你自己决定发给谁。")
    }
}
