package com.quadabex.study.bank

import android.content.Intent
import android.os.Bundle
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.quadabex.study.AppRule
import com.quadabex.study.ai.AiTaskState
import com.quadabex.study.ai.useStandIn
import com.quadabex.study.app
import com.quadabex.study.data.Question
import com.quadabex.study.MainActivity
import com.quadabex.study.screenTexts
import com.quadabex.study.tap
import com.quadabex.study.ui.components.questionSummary
import com.quadabex.study.util.KeyStore
import com.quadabex.study.waitForText
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import com.quadabex.study.data.ProviderConfig
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import stubs.ProviderStandIn
import java.util.concurrent.CountDownLatch

/** 题库各页：题本、多选、详情、答案、AI 解题、手写解析、追问、聊天外观、搜索、回收站、分类。 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "h2000dp")
class BankJobsTest {
    @get:Rule val start = AppRule()
    @get:Rule val rule = createEmptyComposeRule()
    private var standIn: ProviderStandIn? = null
    private var scenario: ActivityScenario<MainActivity>? = null

    @After fun tearDown() { scenario?.close(); standIn?.hold?.countDown(); standIn?.close() }

    private fun save(stem: String, note: String = "", diagrams: String = ""): Question =
        app.repo.saveQuestion(stem, "s_math", listOf("二次函数"), listOf("期中"), listOf("计算错误"), "manual", null, "", "", note, emptyList(), false, diagramsJson = diagrams)

    /**
     * 打开路由 [pattern]（NavHost 里登记的写法）：导航 2.8 的路由隐式深链只供 navigate(route) 匹配，
     * Intent 的 data 深链匹配不到，所以用显式目的地 id（图 0 + 目的地）与参数 qid。
     */
    private fun open(pattern: String, qid: String? = null) {
        val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
            .putExtra("android-support-nav:controller:deepLinkIds", intArrayOf(0, "android-app://androidx.navigation/$pattern".hashCode()))
            .putExtra("android-support-nav:controller:deepLinkExtras", Bundle().apply { qid?.let { putString("qid", it) } })
        scenario = ActivityScenario.launch<MainActivity>(intent)
    }

    private fun tapScrolled(text: String) { rule.onAllNodesWithText(text)[0].performScrollTo().performClick(); rule.waitForIdle() }
    private fun back() { rule.onAllNodes(hasContentDescription("返回"))[0].performClick(); rule.waitForIdle() }
    private fun has(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun type(text: String, index: Int = 0) { rule.onAllNodes(hasSetTextAction())[index].performTextReplacement(text); rule.waitForIdle() }
    private fun aiWith(vararg replies: String): ProviderConfig = ProviderStandIn(replies.toList()).start().let { standIn = it; useStandIn(it) }

    @Test fun bookFiltersSortsPagesAndOpensDetail() {
        repeat(23) { save("填充题 $it") }
        val target = save("求抛物线 y=x^2+2x 的顶点")
        app.repo.grade(target.id, correct = false)
        open("book")
        rule.waitForText("填充题")
        // 滚到底：停下后自动取下一页（或点「加载更多」），页脚变成总数。
        rule.waitUntil(15_000) {
            if (has("加载更多")) rule.onAllNodesWithText("加载更多", substring = true)[0].performClick()
            runCatching { rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("已显示全部 24 道")) }.isSuccess
        }
        rule.tap("最新加入"); rule.tap("错次最多")
        type("抛物线")
        rule.waitUntil(10_000) { !has("填充题") }
        rule.tap("顶点")
        rule.waitForText("题目详情")
        // 列表摘要：以 text 结尾的英文单词后跟括号是普通文字，其中的 markdown 照常解析。
        assertEquals("Read the context (see note)", questionSummary("Read the context (see **note**)"))
        // 填空横线（三个及以上的 _）原样保留，不当加粗/斜体标记。
        assertEquals("甲 ___ 乙 ____。", questionSummary("甲 ___ 乙 ____。"))
    }

    @Test fun bookFilterSheetNarrowsBySubjectPointAndCause() {
        save("求抛物线 y=x^2 的顶点")
        app.repo.saveQuestion("氢气燃烧生成水", "s_chemistry", listOf("配平"), emptyList(), listOf("概念不清"), "manual", null, "", "", "", emptyList(), false)
        app.repo.saveQuestion("求 1+1 的值", "s_math", emptyList(), emptyList(), listOf("概念不清"), "manual", null, "", "", "", emptyList(), false)
        open("book")
        rule.waitForText("氢气燃烧")
        // 面板里的选项（文字恰为 [text]），不点到列表里同字的行；面板可能伸出屏幕，按语义动作点。
        fun pick(vararg texts: String) = texts.forEach {
            rule.onAllNodes(hasText(it) and hasAnyAncestor(isDialog()))[0].performSemanticsAction(SemanticsActions.OnClick); rule.waitForIdle()
        }
        rule.tap("筛选"); pick("化学", "配平", "应用")
        rule.waitUntil(10_000) { !has("抛物线") && has("已筛选 · 共 1 道") }
        rule.tap("筛选"); pick("配平", "全部", "概念不清", "应用")
        rule.waitUntil(10_000) { !has("抛物线") && has("求 1+1") && has("已筛选 · 共 2 道") }
        rule.tap("清除筛选")
        rule.waitUntil(10_000) { has("氢气燃烧") && has("抛物线") && has("求 1+1") }
    }

    @Test fun bookMultiSelectDeletesMarksAndUndoesMerge() {
        val a = save("甲题"); val b = save("乙题")
        app.database.writableDatabase.execSQL(
            "INSERT INTO merge_log(id,question_id,merged_stem,before_json,created_at) VALUES(?,?,?,?,?)",
            arrayOf("m1", a.id, "合并进来的题干", "{}", System.currentTimeMillis()))
        open("book")
        rule.tap("更多"); rule.tap("多选"); rule.tap("全选"); rule.tap("标记")
        rule.waitUntil(10_000) { app.repo.question(a.id)!!.mastery == 4 && app.repo.question(b.id)!!.mastery == 4 }
        rule.tap("更多"); rule.tap("撤销最近合并"); rule.tap("撤销合并")
        rule.waitUntil(10_000) { app.repo.mergeLog("m1")!!.undone }
        rule.tap("更多"); rule.tap("多选"); rule.tap("全选"); rule.tap("删除")
        rule.waitUntil(10_000) { app.repo.question(a.id)!!.deletedAt != null && app.repo.question(b.id)!!.deletedAt != null }
    }

    @Test fun detailShowsDiagramEditsNoteTogglesMasteredOpensChatPracticeAndMenu() {
        val table = JSONArray().put(JSONObject().put("version", 1).put("kind", "table").put("alt", "数值表")
            .put("rows", JSONArray().put(JSONArray().put("x").put("y")).put(JSONArray().put("1").put("3"))))
        val q = save("已知函数值如表", diagrams = table.toString())
        aiWith()
        open("detail/{qid}", q.id)
        rule.waitForText("图1：数值表")
        assertTrue(has("还没生成答案"))
        rule.tap("写笔记"); type("先列表再代入"); rule.tap("保存")
        rule.waitUntil(10_000) { app.repo.question(q.id)!!.note == "先列表再代入" }
        rule.tap("标记已掌握")
        rule.waitUntil(10_000) { app.repo.question(q.id)!!.mastery == 4 }
        rule.waitForText("已掌握 ✓")
        rule.tap("问 AI"); rule.waitForText("继续问这道题"); back()
        rule.tap("来道类似的"); rule.waitForText("学段"); back()
        rule.tap("更多操作")
        rule.waitForText("移到回收站")
    }

    @Test fun answerPageShowsStepsPointsPitfallsAndEarlierVersions() {
        val q = save("解方程 x+1=3")
        app.repo.saveAnswer(q.id, "ai", "x=1", "[]", "[]", "[]", "low")
        app.repo.saveAnswer(q.id, "ai", "x=2", JSONArray().put("两边同减 1").toString(),
            JSONArray().put("移项").toString(), JSONArray().put("忘记变号").toString(), "high")
        open("answer/{qid}", q.id)
        rule.waitForText("两边同减 1")
        assertTrue(has("移项") && has("忘记变号") && has("本题共 2 个版本"))
        rule.tap("v1")
        rule.waitForText("x=1")
    }

    @Test fun aiAnswerIsGeneratedThenAFailedRegenerateShowsItsCode() {
        val q = save("求 2+3")
        val reply = JSONObject().put("finalAnswer", "等于五").put("steps", JSONArray().put("两数相加"))
            .put("keyPoints", JSONArray()).put("pitfalls", JSONArray()).put("confidence", "high").toString()
        // 学习协调器在后台为新题请求知识树映射（ANALYZE），也取回复：多备几份，谁先到都一样。
        val cfg = aiWith(reply, reply, reply, reply, reply)
        open("answer/{qid}", q.id)
        rule.tap("AI 生成答案")
        rule.waitUntil(20_000) { app.repo.answers(q.id).size == 1 }
        rule.waitForText("分步解析")
        assertTrue(has("等于五") && has("两数相加"))
        // A regenerated version shows as soon as its task is done, without reopening the page, even
        // when the page first sees the new task already done (the main thread is held until then).
        rule.tap("重新生成"); rule.onAllNodesWithText("重新生成")[1].performClick()
        val until = System.currentTimeMillis() + 20_000
        while (app.repo.answers(q.id).size < 2 || app.aiTasks.load("solve:${q.id}")?.state != AiTaskState.DONE) {
            check(System.currentTimeMillis() < until) { "regeneration did not finish" }; Thread.sleep(20)
        }
        rule.waitForText("本题共 2 个版本", 20_000)
        KeyStore(app).put(cfg.keyAlias, "wrong-key")
        rule.tap("重新生成"); rule.onAllNodesWithText("重新生成")[1].performClick()
        rule.waitForText("查询错误码详细", 20_000)
        assertTrue(has("E10"))
    }

    @Test fun handWrittenAnswerBecomesPreferred() {
        val q = save("求 1+1")
        open("answer/{qid}", q.id)
        rule.tap("手写解析")
        type("等于二，" + "步".repeat(6000))
        rule.tap("保存")
        rule.waitUntil(10_000) { app.repo.preferredAnswer(q.id)?.source == "user" }
        assertEquals(5000, app.repo.preferredAnswer(q.id)!!.finalAnswer.length)
    }

    @Test fun chatSendsRetriesAndStartsNewSession() {
        val q = save("求 y=x^2 的对称轴")
        val cfg = aiWith("对称轴是 y 轴", "对称轴是 y 轴", "对称轴是 y 轴")
        KeyStore(app).put(cfg.keyAlias, "wrong-key")
        open("chat/{qid}", q.id)
        rule.waitForText("继续问这道题")
        type("为什么是 y 轴"); rule.tap("发送")
        rule.waitForText("重试", 20_000)
        KeyStore(app).put(cfg.keyAlias, standIn!!.apiKey)
        rule.tap("重试")
        rule.waitForText("对称轴是 y 轴", 20_000)
        val sid = app.repo.sessionForQuestion(q.id)!!.id
        rule.waitUntil(10_000) { app.repo.messages(sid).any { it.role == "assistant" && it.status == "done" } }
        assertEquals(1, app.repo.messages(sid).count { it.role == "user" })
        rule.onAllNodes(hasContentDescription("更多"))[0].performClick(); rule.waitForIdle()
        rule.tap("新建会话"); rule.onAllNodesWithText("新建")[0].performClick()
        rule.waitUntil(10_000) { app.repo.sessionForQuestion(q.id)!!.id != sid }
    }

    @Test fun chatStopsWhileGeneratingAndKeepsWhatArrived() {
        val q = save("求 y=x^2 的顶点")
        aiWith("先配方一下。", "先配方一下。", "先配方一下。")
        standIn!!.hold = CountDownLatch(1)
        open("chat/{qid}", q.id)
        rule.waitForText("继续问这道题")
        type("顶点在哪"); rule.tap("发送")
        rule.waitForText("先配", 20_000)
        rule.tap("停止")
        rule.waitForText("发送")
        val sid = app.repo.sessionForQuestion(q.id)!!.id
        rule.waitUntil(10_000) { app.repo.messages(sid).any { it.role == "assistant" && it.status == "stopped" && it.content == "先配" } }
        assertTrue(!has("先配方"))
    }

    @Test fun chatLookSettingsAreSavedAndApplied() {
        val q = save("求 y=x^2 的最小值")
        val sid = app.repo.createSession(q.id, "question", title = "本题答疑").id
        app.repo.appendMessage(sid, "user", "最小值是多少")
        open("chat/{qid}", q.id)
        rule.waitForText("最小值是多少")
        assertTrue(screenHasTimeDivider())
        rule.onAllNodes(hasContentDescription("更多"))[0].performClick(); rule.waitForIdle()
        rule.tap("会话信息")
        rule.onAllNodes(androidx.compose.ui.test.isToggleable())[1].performClick(); rule.waitForIdle()
        rule.tap("关闭")
        assertEquals(false, app.settings.getChatShowTime())
        rule.waitUntil(5_000) { !screenHasTimeDivider() }
    }

    private fun screenHasTimeDivider() = rule.screenTexts().any { Regex("^(\\d+月\\d+日 )?\\d\\d:\\d\\d$").matches(it) }

    @Test fun searchFindsByNoteKeepsHistoryAndClearsIt() {
        val q = save("解不等式 x>1", note = "数轴标端点")
        save("无关题")
        open("search")
        type("端点")
        rule.waitForText("解不等式")
        assertTrue(!has("无关题"))
        rule.tap("解不等式")
        rule.waitForText("题目详情")
        rule.waitUntil(10_000) { app.settings.getString("searchHistory", "").contains("端点") }
        assertNotNull(app.repo.question(q.id))
        back()
        type("")
        rule.waitForText("搜索历史")
        rule.tap("清空"); rule.onAllNodesWithText("清空")[1].performClick()
        rule.waitUntil(10_000) { app.settings.getString("searchHistory", "") == "[]" }
    }

    @Test fun trashRestoresDeletesForGoodAndEmpties() {
        val (a, b, c) = listOf(save("回收甲"), save("回收乙"), save("回收丙"))
        listOf(a, b, c).forEach { app.repo.softDelete(it.id) }
        open("trash")
        rule.waitForText("共 3 道", 30_000)
        rule.onAllNodesWithText("恢复")[0].performClick()
        rule.waitUntil(10_000) { listOf(a, b, c).count { app.repo.question(it.id)?.deletedAt == null } == 1 }
        rule.waitForText("共 2 道")
        rule.onAllNodesWithText("彻底删除")[0].performClick(); rule.waitForIdle()
        rule.onAllNodesWithText("彻底删除")[2].performClick()
        rule.waitUntil(10_000) { listOf(a, b, c).count { app.repo.question(it.id) == null } == 1 }
        rule.waitForText("共 1 道")
        rule.tap("清空"); rule.onAllNodesWithText("清空")[1].performClick()
        rule.waitUntil(10_000) { listOf(a, b, c).count { app.repo.question(it.id) == null } == 2 }
        rule.waitForText("回收站是空的")
    }

    @Test fun classesCreateRenameRejectDuplicateAndDeleteTags() {
        open("classes")
        tapScrolled("新建标签"); type("Geo"); rule.tap("确定")
        rule.waitUntil(10_000) { app.repo.tags().any { it.name == "Geo" } }
        tapScrolled("新建标签"); type("geo"); rule.tap("确定")
        rule.waitForText("标签名重复了")
        type("一二三四五六七八九十一二三"); rule.tap("确定")
        rule.waitForText("最多 12 个字")
        rule.tap("取消")
        val geo = app.repo.tags().first { it.name == "Geo" }
        val row = app.repo.tags().indexOf(geo)
        rule.onAllNodesWithText("编辑")[row].performScrollTo().performClick(); rule.waitForIdle()
        type("几何"); rule.tap("确定")
        rule.waitUntil(10_000) { app.repo.tags().any { it.id == geo.id && it.name == "几何" } }
        rule.onAllNodesWithText("删除")[row].performScrollTo().performClick(); rule.waitForIdle()
        rule.onAllNodesWithText("删除").let { it[it.fetchSemanticsNodes().size - 1].performClick() }
        rule.waitUntil(10_000) { app.repo.tags().none { it.id == geo.id } }
        assertNull(app.repo.tags().firstOrNull { it.name == "几何" })
        rule.waitForText("知识点")
    }
}
