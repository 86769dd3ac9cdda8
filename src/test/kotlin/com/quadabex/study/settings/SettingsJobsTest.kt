/*
 * Walks the settings area through MainActivity: appearance, clearing companion history, the
 * reminder alarm and its notification, backup and restore, about and the hidden self test,
 * feedback, error codes and chat look. Each test seeds data through app.repo or app.settings, then
 * opens the app with launchApp inside use so the scenario closes. It reaches its page through
 * openSettings or by navigating the app's nav controller. Results are checked on screen and where
 * the app keeps them: the settings store, database counts, files under filesDir or cacheDir, the
 * Robolectric alarm, notification and activity shadows, and the clipboard.
 */
package com.quadabex.study.settings

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.sp
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.quadabex.study.AppRule
import com.quadabex.study.appNavController
import com.quadabex.study.nav.R
import com.quadabex.study.app
import com.quadabex.study.launchApp
import com.quadabex.study.tap
import com.quadabex.study.ui.pages.createBackup
import com.quadabex.study.waitForText
import java.io.File
import java.util.Calendar
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

/** 设置、提醒、备份与恢复、关于、反馈、错误码、自检：各一条，经 MainActivity 走。 */
@RunWith(AndroidJUnit4::class)
class SettingsJobsTest {
    @get:Rule val start = AppRule()
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * A getter, so every use reads app anew.
     */
    private val ctx: Context get() = app

    /**
     * Scrolls the node into view before clicking, so rows far down the settings list can be
     * reached.
     */
    private fun ComposeTestRule.scrollTap(text: String) {
        waitForText(text).performScrollTo().performClick()
        waitForIdle()
    }

    /** 选择框里的一项（对话框在树的最后）。 */
    private fun ComposeTestRule.choose(label: String) {
        waitForText(label)
        // onLast picks the copy of the label inside the dialog when the same text also exists on
        // the page behind it.
        onAllNodes(hasText(label)).onLast().performClick()
        waitForIdle()
    }

    /**
     * Height in pixels of the first unmerged node with this text. It shows that a larger font size
     * makes the row taller.
     */
    private fun ComposeTestRule.height(text: String) =
        onAllNodes(hasText(text), useUnmergedTree = true)[0].fetchSemanticsNode().size.height

    /** 从首页经「设置」tab 进设置页，再点其中的 [row]。 */
    private fun openSettings(row: String? = null) {
        // Home must be showing before the tab bar is used. 减少动画 then serves as the sign that the
        // settings page has loaded.
        compose.waitForText("今日预计复习")
        compose.onNode(hasText("设置") and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)).performClick()
        compose.waitForText("减少动画")
        // With no row given, the test stays at the top of the settings page.
        row?.let { compose.scrollTap(it) }
    }

    /**
     * Saves a homework math question whose answer is 180. Each call adds one question, which the
     * backup and restore counts rely on.
     */
    private fun saveQuestion(stem: String) = app.repo.saveQuestion(stem, "s_math", listOf("三角形"), emptyList(),
        emptyList(), "homework", null, "", "180", "", emptyList(), false)

    /**
     * Native graphics mode gives text real measurements, which the height comparison after
     * changing the font size needs.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun settingsChangeAppearanceStoreChoicesAndSearchOpensRow() {
        launchApp().use {
            openSettings()
            val before = compose.height("减少动画")
            compose.tap("字号")
            compose.choose("大")
            // Polls for the relayout instead of comparing at once.
            compose.waitUntil(5_000) { compose.height("减少动画") > before }
            compose.tap("跟随系统")
            compose.choose("深色")
            compose.scrollTap("复习强度")
            compose.choose("宽松")
            // Theme and intensity are polled until stored. The font size was chosen earlier, so it
            // is read directly afterwards.
            compose.waitUntil(5_000) {
                app.settings.getString("theme", "") == "dark" && app.settings.getString("reviewIntensity", "") == "loose"
            }
            assertEquals("large", app.settings.getString("fontSize", ""))
            // Typing into the only text field searches the settings. The 数据与备份 result opens that
            // page, confirmed by 备份历史.
            compose.onNode(hasSetTextAction()).performScrollTo().performTextInput("备份")
            compose.tap("数据与备份")
            compose.waitForText("备份历史")
        }
    }

    @Test
    fun clearCompanionHistoryAfterConfirm() {
        // Seeds one user message so the page reports one message before clearing.
        app.repo.appendMessage(app.repo.companionSession().id, "user", "今天学了什么")
        launchApp().use {
            openSettings()
            compose.waitForText("本机共 1 条消息")
            compose.scrollTap("清空学习伙伴对话记录")
            // Clicks the last 清空 node, the confirm button in the dialog.
            compose.choose("清空")
            compose.waitForText("还没有对话记录")
            assertEquals(0, app.repo.companionMessageCount())
        }
    }

    /**
     * Grants the notification permission up front so the receiver can post. The alarm's pending
     * intent is then fired by hand instead of waiting for the clock.
     */
    @Test
    fun reminderSchedulesAlarmWhoseReceiverNotifiesAndOffCancels() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val alarms = shadowOf(ctx.getSystemService(AlarmManager::class.java))
        launchApp().use {
            openSettings("提醒时间")
            compose.choose("07:00")
            // Picks the toggle whose parent has a child reading 复习提醒, that is, the switch on that
            // row.
            val switch = compose.onAllNodes(isToggleable() and hasParent(hasAnyChild(hasText("复习提醒"))))[0]
            switch.performScrollTo().performClick()
            compose.waitUntil(5_000) { alarms.scheduledAlarms.isNotEmpty() }
            val alarm = alarms.nextScheduledAlarm!!
            // The trigger time in the default time zone must fall in hour 7, matching the chosen
            // 07:00.
            assertEquals(7, Calendar.getInstance().apply { timeInMillis = alarm.triggerAtTime }.get(Calendar.HOUR_OF_DAY))
            // Sending the operation delivers what the alarm would. Idling the main looper lets the
            // receiver finish before notifications are read.
            alarm.operation!!.send()
            ShadowLooper.idleMainLooper()
            val posted = shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications
            // single() also checks that exactly one notification was posted.
            assertEquals("到复习时间了，今天有几道题在等你", posted.single().extras.getString("android.text"))
            switch.performClick()
            // Clicking the same switch again turns the reminder off. The default of true makes a
            // missing key fail the wait.
            compose.waitUntil(5_000) { alarms.scheduledAlarms.isEmpty() && !app.settings.getBool("reminderEnabled", true) }
        }
    }

    /**
     * One saved question makes the manifest count 1. The zip holds manifest.json and a non-empty
     * database file, and its name is listed on the page.
     */
    @Test
    fun backupWritesZipWithManifestAndListsIt() {
        saveQuestion("三角形内角和是多少度")
        launchApp().use {
            openSettings("数据与备份")
            compose.tap("立即备份")
            compose.waitForText("备份完成")
            // backups() must hold exactly this one entry, and the pair's first value is the file
            // path.
            val zip = File(app.repo.backups().single().first)
            ZipFile(zip).use { z ->
                val manifest = JSONObject(z.getInputStream(z.getEntry("manifest.json")).reader().readText())
                assertEquals(1, manifest.getJSONObject("counts").getInt("questions"))
                // 64 characters is the length of a SHA-256 hex digest.
                assertEquals(64, manifest.getString("sha256").length)
                assertTrue(z.getEntry("quadabex.db").size > 0)
            }
            compose.waitForText(zip.name)
        }
    }

    /**
     * A copy of a good backup with its manifest checksum altered is refused. The good backup then
     * replaces the data, and a pre-restore snapshot is kept.
     */
    @Test
    fun restoreRefusesBadChecksumThenReplacesDataAndReturnsHome() {
        saveQuestion("三角形内角和是多少度")
        // The good backup is taken while one question exists. The second question is saved
        // afterwards, so a successful restore brings the count back to 1.
        val good = createBackup(ctx, app.repo, true).file
        val bad = File(ctx.cacheDir, "bad.zip")
        ZipOutputStream(bad.outputStream()).use { out ->
            ZipFile(good).use { z ->
                z.entries().asSequence().forEach { e ->
                    out.putNextEntry(java.util.zip.ZipEntry(e.name))
                    val bytes = z.getInputStream(e).readBytes()
                    // Every entry is copied byte for byte except manifest.json, whose sha256 value
                    // is rewritten to 00.
                    out.write(if (e.name == "manifest.json") String(bytes).replace(Regex("\"sha256\":\"\\w+\""), "\"sha256\":\"00\"").toByteArray() else bytes)
                }
            }
        }
        saveQuestion("勾股定理的内容是什么")
        launchApp().use { scenario ->
            openSettings("数据与备份")
            // Taps the picker row, answers the pending activity-for-result with the zip's file URI
            // as a picked file, then confirms.
            fun pick(zip: File) {
                compose.scrollTap("选择备份文件")
                scenario.onActivity { a ->
                    val sa = shadowOf(a)
                    sa.receiveResult(sa.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(zip)))
                }
                compose.tap("确认恢复")
            }
            pick(bad)
            compose.waitForText("校验和不匹配")
            // The refused restore left both questions in place.
            assertEquals(2, app.repo.countQuestions())
            pick(good)
            compose.waitForText("已恢复备份", 20_000)
            compose.tap("重新加载数据并回到首页")
            // The restore notice disappearing shows the reload has left the restore page.
            compose.waitUntil(30_000) { compose.onAllNodes(hasText("已恢复备份", substring = true)).fetchSemanticsNodes().isEmpty() }
            compose.waitForText("今日预计复习")
            compose.waitForText("三角形内角和是多少度")
            assertEquals(1, app.repo.countQuestions())
            assertTrue(File(ctx.filesDir, "snapshots").list()!!.any { it.startsWith("pre-restore-") })
        }
    }

    @Test
    fun aboutShowsVersionFaqLicencesAndFiveLongPressesOpenSelfTest() {
        launchApp().use {
            openSettings("关于与帮助")
            compose.waitForText("v1.0 · build 1")
            compose.scrollTap("Key 填了还是失败？")
            compose.waitForText("E1002 Key 失效")
            compose.scrollTap("开源许可")
            compose.waitForText("Apache-2.0")
            val title: SemanticsNodeInteraction = compose.waitForText("无悔 v1.0")
            title.performScrollTo()
            // Each long press is followed by idle, so all five register in sequence.
            repeat(5) { title.performTouchInput { longClick() }; compose.waitForIdle() }
            compose.waitForText("应用自检（隐藏）")
        }
    }

    /**
     * Chooses a category and types a description, then builds the feedback zip and shares it
     * through a chooser.
     */
    @Test
    fun feedbackBuildsZipWithDiagnosticsAndShares() {
        launchApp().use { scenario ->
            openSettings("问题反馈")
            compose.tap("识别不准")
            compose.onNode(hasSetTextAction()).performTextInput("拍照后识别串行")
            compose.scrollTap("生成反馈包")
            compose.waitForText("反馈包已生成")
            // single fails unless exactly one file in exports has the feedback prefix.
            val zip = File(ctx.filesDir, "exports").listFiles()!!.single { it.name.startsWith("quadabex-feedback-") }
            ZipFile(zip).use { z ->
                val names = z.entries().asSequence().map { it.name }.toSet()
                assertTrue(names.containsAll(listOf("feedback.txt", "device.json", "counts.json", "README.txt")))
                // The chosen category label must appear in feedback.txt.
                assertTrue(z.getInputStream(z.getEntry("feedback.txt")).reader().readText().contains("识别不准"))
            }
            compose.scrollTap("分享反馈包")
            scenario.onActivity { a ->
                val chooser = shadowOf(a.application).nextStartedActivity
                assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            }
        }
    }

    /**
     * Opening the error-code page with E1003 locates that code. A text search then finds E1002,
     * whose details lead to provider setup.
     */
    @Test
    fun errorCodesOpenPassedCodeSearchAndLeadToProviders() {
        launchApp().use { scenario ->
            compose.waitForText("今日预计复习")
            scenario.onActivity { appNavController(it).navigate(R.errorCodes("E1003")) }
            compose.waitForText("已定位到 E1003")
            compose.waitForText("常见原因")
            // Replaces whatever the field holds, so the query is exactly Key 失效.
            compose.onNode(hasSetTextAction()).performTextReplacement("Key 失效")
            compose.waitForText("E1002 · 这个 Key 失效了")
            compose.tap("详情")
            compose.scrollTap("去配置")
            compose.waitForText("AI 供应商")
        }
    }

    @Test
    fun chatLookChangedInSettingsShowsInTheNextChat() {
        val q = saveQuestion("三角形内角和是多少")
        app.repo.appendMessage(app.repo.createSession(q.id, kind = "question").id, "user", "为什么是一百八十度")
        // A non-default colour JSON is stored first, so 配色恢复默认 has something to reset to an empty
        // string.
        app.settings.setChatColorsJson("{\"bubble\":\"#FF0000\"}")
        launchApp().use { scenario ->
            openSettings("对话界面")
            compose.waitForText("气泡圆角")
            // Sets the second slider's progress to 20, which the assert below reads back as the
            // chat font size.
            compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))[1]
                .performSemanticsAction(SemanticsActions.SetProgress) { it(20f) }
            // 显示头像, 显示时间, 分段发送.
            compose.onAllNodes(isToggleable() and hasAnyAncestor(isDialog()))[2].performScrollTo().performClick()
            compose.scrollTap("配色恢复默认")
            compose.tap("完成")
            // Expected values: font size 20 from the slider, chatSplitSend off from the third
            // dialog toggle, and an empty colour JSON.
            assertEquals(listOf(20, false, ""), listOf(app.settings.getChatFontSize(), app.settings.getBool("chatSplitSend", true), app.settings.getChatColorsJson()))
            scenario.onActivity { appNavController(it).navigate(R.chat(q.id)) }
            val layouts = mutableListOf<TextLayoutResult>()
            // GetTextLayoutResult fills the list with the message's layout, whose style holds the
            // font size actually used.
            compose.waitForText("为什么是一百八十度").performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(layouts) }
            assertEquals(20.sp, layouts[0].layoutInput.style.fontSize)
        }
    }

    /**
     * Reruns every self-test case and copies the report. The report must start with the pass
     * header and contain no FAIL.
     */
    @Test
    fun selfTestRunsAllChecksAndCopiesReport() {
        launchApp().use { scenario ->
            compose.waitForText("今日预计复习")
            scenario.onActivity { appNavController(it).navigate(R.SELFTEST) }
            compose.tap("重新运行")
            // Up to a minute is allowed for the full run.
            compose.waitForText("全部用例", 60_000)
            compose.waitForText("通过")
            compose.tap("复制结果")
            val clip = ctx.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
            assertTrue(clip, clip.startsWith("SELFTEST 通过") && "FAIL" !in clip)
            // 间隔表的期望值已按 ReviewSchedule 改正（标准 idx4 = 45 天）。
            assertTrue(clip, clip.contains("PASS | M19:间隔公式 weight=9（45/2.2≈20）"))
        }
    }
}
