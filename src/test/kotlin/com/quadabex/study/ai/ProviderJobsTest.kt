package com.quadabex.study.ai

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.quadabex.study.AppRule
import com.quadabex.study.app
import com.quadabex.study.appNavController
import com.quadabex.study.launchApp
import com.quadabex.study.nav.R
import com.quadabex.study.screenTexts
import com.quadabex.study.util.KeyStore
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import stubs.ProviderStandIn

/** Provider and binding jobs through MainActivity against the provider stand-in. */
@RunWith(AndroidJUnit4::class)
class ProviderJobsTest {
    /**
     * Order 0 makes this the outer rule, so the key store, settings and caches are reset before
     * the Compose rule starts.
     */
    @get:Rule(order = 0) val start = AppRule()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()
    private val standIn = ProviderStandIn().start()

    @After fun stop() = standIn.close()

    /**
     * onNodeWithText matches exact text and fails when more than one node matches, so text(t)
     * expects exactly one such node; it is scrolled into view before being returned.
     */
    private fun text(t: String): SemanticsNodeInteraction { until { compose.onAllNodesWithText(t).fetchSemanticsNodes().isNotEmpty() }; return compose.onNodeWithText(t).performScrollTo() }
    /**
     * Finds an editable node by its label text, since a text field's label is part of its text
     * semantics.
     */
    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))
    /** Waits for [check]; each round idles the UI (and with it the main looper, where saves resume). */
    private fun until(check: () -> Boolean) = compose.waitUntil(15_000) { compose.waitForIdle(); check() }
    /**
     * The screenTexts call consumes the pending route at once, so the page is open before the
     * test's first lookup.
     */
    private fun open(route: String) = launchApp(route).also { compose.screenTexts() }

    @Test fun addProviderFromTemplate() {
        open("providers")
        text("DeepSeek").performClick()
        until { compose.onAllNodesWithText("https://api.deepseek.com/v1").fetchSemanticsNodes().isNotEmpty() }
        field("Base URL").performTextReplacement(standIn.baseUrl)
        field("API Key").performTextInput("test-key")
        // The label can appear more than once on the page; the first one opens the model list.
        compose.onAllNodesWithText("从列表选")[0].performScrollTo().performClick()
        compose.onNodeWithText("deepseek-chat · 视觉").performScrollTo().performClick()
        text("保存").performClick()
        until { app.repo.providers().isNotEmpty() }
        val p = app.repo.providers().single()
        assertEquals("deepseek" to standIn.baseUrl, p.templateId to p.baseUrl)
        assertEquals("test-key", KeyStore(app).get(p.keyAlias))
        assertTrue(p.isPrimary)
        // free capabilities bound to the new provider; OCR waits for a fetched vision model
        assertEquals(Capability.entries.map { it.key }.toSet() - "ocr", app.repo.bindings().filter { it.providerId == p.id }.map { it.capability }.toSet())
        text("编辑").performClick()
        // The saved key is shown masked with only its last four characters, "-key" from
        // "test-key", visible.
        until { compose.onAllNodesWithText("已保存：****-key（留空表示不修改）").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun editAndTestProvider() {
        val cfg = useStandIn(standIn)
        open("providers")
        text("测试连接").performClick()
        // lastTestAt is set only when the connection test finishes, so waiting on it avoids
        // reading lastTestResult too early.
        until { app.repo.provider(cfg.id)?.lastTestAt != null }
        assertEquals("ok", app.repo.provider(cfg.id)?.lastTestResult)
        assertTrue(standIn.requests.any { it.path == "/chat/completions" && "回复一个字：好" in it.body })
        text("编辑").performClick()
        until { compose.onAllNodesWithText("API Key").fetchSemanticsNodes().isNotEmpty() }
        // The field starts empty (leaving it blank keeps the stored key), so the typed text
        // becomes the whole new key.
        field("API Key").performTextInput("wrong-key")
        // Exact matching keeps this "测试" lookup from hitting the "测试连接" button.
        text("测试").performClick()
        until { compose.onAllNodesWithText("错误码：E1002 · 这个 Key 失效了").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun fetchAndPickModel() {
        val cfg = useStandIn(standIn)
        open("providers")
        text("编辑").performClick()
        until { compose.onAllNodesWithText("拉取模型列表").fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithText("拉取模型列表")[0].performScrollTo().performClick()
        until { compose.onAllNodesWithText("stand-in-vision · 视觉").fetchSemanticsNodes().isNotEmpty() }
        // The fetched models are cached in settings under "models.<provider id>" as a comma-joined
        // list.
        assertEquals("stand-in-text,stand-in-vision", app.settings.getString("models.${cfg.id}"))
        text("stand-in-vision · 视觉").performClick()
        text("保存").performClick()
        until { app.repo.provider(cfg.id)?.modelId == "stand-in-vision" }
    }

    @Test fun manageProvidersAndExportImport() {
        val first = useStandIn(standIn)
        // Both calls mark their provider primary, so the next steps move primary back to the first
        // one through the UI.
        val second = useStandIn(standIn, "gemini")
        val scenario = open("providers")
        text("Stand-in openai").performClick()
        text("设为主").performClick()
        until { app.repo.primaryProvider()?.id == first.id }
        compose.onNodeWithContentDescription("更多操作").performScrollTo().performClick()
        compose.onNodeWithText("复制").performClick()
        until { app.repo.providers().any { it.displayName == "Stand-in openai 副本" } }
        until { compose.onAllNodesWithText("Stand-in openai 副本").fetchSemanticsNodes().size == 2 } // in the row and as the selected card
        compose.onNodeWithContentDescription("更多操作").performScrollTo().performClick()
        compose.onNodeWithText("重命名").performClick()
        compose.onNode(hasSetTextAction()).performTextReplacement("改名后")
        compose.onNodeWithText("保存").performClick()
        until { app.repo.providers().any { it.displayName == "改名后" } }
        compose.onNodeWithContentDescription("更多操作").performScrollTo().performClick()
        // The first "删除" is the menu entry; the second confirms in the dialog that it opens.
        compose.onNodeWithText("删除").performClick()
        compose.onNodeWithText("删除").performClick()
        until { app.repo.providers().none { it.displayName == "改名后" } }
        text("导出配置").performClick()
        val dir = File(app.filesDir, "exports")
        // The export is written under filesDir/exports with the prefix matched here; the next line
        // expects exactly one such file.
        until { dir.listFiles()?.any { it.name.startsWith("quadabex-providers-") } == true }
        val file = dir.listFiles()!!.single { it.name.startsWith("quadabex-providers-") }
        assertFalse(file.readText().contains(standIn.apiKey))
        // Deleting the second provider makes the import's effect visible: it must recreate that
        // provider.
        app.repo.deleteProvider(second.id)
        text("导入配置").performClick()
        scenario.onActivity {
            val activity = shadowOf(it)
            // Robolectric hands the file's Uri back to the picker the page started, as if the user
            // had chosen it.
            activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
        until { app.repo.provider(second.id) != null }
        // The imported provider's key alias is rebuilt from its id.
        assertEquals("provider_key_${second.id}", app.repo.provider(second.id)?.keyAlias)
        // re-importing the stored primary keeps it primary
        assertTrue(app.repo.provider(first.id)!!.isPrimary)
    }

    @Test fun bindCapabilities() {
        val cfg = useStandIn(standIn)
        open("bindings")
        text("对话答疑").performClick()
        // Of the matching entries, the last one is clicked.
        compose.onAllNodesWithText("Stand-in openai · stand-in-vision").onLast().performClick()
        until { app.repo.binding("chat")?.modelId == "stand-in-vision" }
        text("恢复默认").performClick()
        until { app.repo.binding("chat")?.modelId == "stand-in-text" }
        // Restoring the chat default leaves the OCR binding on the vision model of the same
        // provider.
        assertEquals("stand-in-vision" to cfg.id, app.repo.binding("ocr")?.let { it.modelId to it.providerId })
        text("判分").performClick()
        compose.onNodeWithText("解除绑定").performClick()
        until { app.repo.binding("judge") == null }
        // The recommended binding for judge is the text model, matching what useStandIn originally
        // bound.
        text("应用推荐").performClick()
        until { app.repo.binding("judge")?.modelId == "stand-in-text" }
    }

    @Test fun anthropicAndGeminiCalls() {
        useStandIn(standIn, "anthropic")
        useStandIn(standIn, "gemini")
        open("providers")
        text("测试连接").performClick()
        until { standIn.requests.any { it.method == "POST" } }
        // Exactly one POST is expected after the first test, and it must be the gemini-protocol
        // call.
        val gemini = standIn.requests.single { it.method == "POST" }
        assertEquals("/v1beta/models/stand-in-text:generateContent", gemini.path)
        assertEquals("test-key", gemini.headers["x-goog-api-key"])
        until { compose.onAllNodesWithText("测试通过").fetchSemanticsNodes().isNotEmpty() }
        text("Stand-in anthropic").performClick()
        text("测试连接").performClick()
        // The second POST comes from the anthropic-protocol provider selected just before.
        until { standIn.requests.count { it.method == "POST" } == 2 }
        val anthropic = standIn.requests.last { it.method == "POST" }
        assertEquals("/v1/messages", anthropic.path)
        assertEquals("2023-06-01" to "test-key", anthropic.headers["anthropic-version"] to anthropic.headers["x-api-key"])
        // The anthropic-protocol test also makes a request for the model resource.
        assertTrue(standIn.requests.any { it.path == "/v1/models/stand-in-text" })
        until { compose.onAllNodesWithText("测试通过").fetchSemanticsNodes().isNotEmpty() }
        // Null means no provider has a recorded test result other than "ok".
        assertNull(app.repo.providers().firstOrNull { it.lastTestResult != null && it.lastTestResult != "ok" })
    }

    /** The provider edit page's advanced options: set, saved, shown again and sent with the next chat. */
    @Test fun advancedOptionsAreSavedAndSentWithChats() {
        val cfg = useStandIn(standIn)
        val scenario = open("providers")
        text("编辑").performClick()
        text("高级选项").performClick()
        // Switches on the page and those inside the open dialog are counted separately, by tree
        // order.
        fun pageSwitch(i: Int) = compose.onAllNodes(isToggleable() and !hasAnyAncestor(isDialog()))[i]
        fun sheetSwitch(i: Int) = compose.onAllNodes(isToggleable() and hasAnyAncestor(isDialog()))[i]
        // Opens the row's sheet and waits until a dialog is present.
        fun sheet(row: String) { compose.onAllNodesWithText(row)[0].performScrollTo().performClick(); until { compose.onAllNodes(isDialog()).fetchSemanticsNodes().isNotEmpty() } }
        fun inSheet(t: String) = compose.onAllNodes(hasText(t) and hasAnyAncestor(isDialog()))[0]
        fun done() { inSheet("完成").performClick(); until { compose.onAllNodes(isDialog()).fetchSemanticsNodes().isEmpty() } }
        // Switches 0 and 1 are saved as compatMode and compatTopSystem, as the later assertion
        // shows.
        pageSwitch(0).performScrollTo().performClick()
        pageSwitch(1).performScrollTo().performClick()
        // Main vision asks first; cancelling leaves it off.
        pageSwitch(2).performScrollTo().performClick()
        until { compose.onAllNodesWithText("主模型支持视觉？").fetchSemanticsNodes().isNotEmpty() }
        inSheet("取消").performClick()
        pageSwitch(2).assertIsOff()
        // In the deep-thinking sheet, switch 0 is deepThinking and switch 1 is thinkingShow; both
        // end up on.
        sheet("深度思考"); sheetSwitch(0).performClick(); sheetSwitch(1).performClick(); done()
        // Toggling streaming here turns it off, since streamOn is saved as false.
        sheet("流式输出"); sheetSwitch(0).performClick(); done()
        sheet("发送延迟")
        // Setting the slider to 3 is saved as a send delay of 3 seconds.
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).performSemanticsAction(SemanticsActions.SetProgress) { it(3f) }
        done()
        sheet("自定义请求头"); field("名称").performTextInput("X-Study-Tag"); field("值").performTextInput("quadabex"); inSheet("添加").performClick(); done()
        sheet("自定义参数"); field("JSON 对象").performTextInput("{\"top_p\":0.5}"); done()
        text("保存").performClick()
        // customParams is the last value to be checked, so waiting on it confirms the save has
        // landed before the whole record is read.
        until { app.repo.provider(cfg.id)?.advanced?.customParams == "{\"top_p\":0.5}" }
        val saved = app.repo.provider(cfg.id)!!.advanced
        // The expected values follow the order of the listOf below.
        assertEquals(listOf(true, true, false, true, true, false, 3, mapOf("X-Study-Tag" to "quadabex")),
            with(saved) { listOf(compatMode, compatTopSystem, mainVision, deepThinking, thinkingShow, streamOn, sendDelaySec, customHeaders) })
        // Reopened, the page shows what was saved.
        text("编辑").performClick()
        text("高级选项").performClick()
        pageSwitch(0).assertIsOn(); pageSwitch(1).assertIsOn(); pageSwitch(2).assertIsOff()
        // These texts are the row summaries for the delay, the header count and the custom
        // parameters.
        listOf("3 秒", "1 项", "已设置").forEach { text(it) }
        // The next chat carries the header and the params, unstreamed.
        val q = app.repo.saveQuestion("求 3+4", "s_math", emptyList(), emptyList(), emptyList(), "manual", null, "", "", "", emptyList(), false)
        // The chat screen is reached through the app's own NavController using the question's
        // route.
        scenario.onActivity { appNavController(it).navigate(R.chat(q.id)) }
        until { compose.onAllNodesWithText("继续问这道题").fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("为什么等于七")
        compose.onNodeWithText("发送").performClick()
        until { standIn.requests.any { "为什么等于七" in it.body } }
        val chat = standIn.requests.last { "为什么等于七" in it.body }
        val body = JSONObject(chat.body)
        // The header is looked up by its lowercase name; the body must carry top_p 0.5 and stream
        // false.
        assertEquals(listOf("quadabex", 0.5, false), listOf(chat.headers["x-study-tag"], body.optDouble("top_p"), body.optBoolean("stream")))
    }
}
