package com.quadabex.study.analysis

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.quadabex.study.MainActivity
import androidx.test.core.app.ActivityScenario
import com.quadabex.study.AppRule
import com.quadabex.study.launchApp
import com.quadabex.study.ai.Capability
import com.quadabex.study.ai.useStandIn
import com.quadabex.study.app
import com.quadabex.study.data.Question
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.StandardTestDispatcher
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import stubs.ProviderStandIn

/** 错题分析、AI 分析、学习统计、知识点图谱，各一条从首页开始的操作。 */
@OptIn(ExperimentalCoroutinesApi::class, ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h1600dp")
class AnalysisJobsTest {
    @get:Rule(order = 0) val appRule = AppRule()
    // 界面协程经测试调度器回到主线程（默认的无界调度器会在 IO 线程上续跑 withContext 之后的导航）。
    @get:Rule(order = 1) val rule = createEmptyComposeRule(StandardTestDispatcher())
    private var standIn: ProviderStandIn? = null

    private var scenario: ActivityScenario<MainActivity>? = null

    // 关掉本测试的 Activity，它的界面不留到下一个测试。
    private var sink: ProviderStandIn? = null

    @After fun tearDown() { scenario?.close(); standIn?.close(); sink?.close() }

    private fun save(stem: String, kp: String = "二次函数最值", cause: String = "计算错误"): Question =
        app.repo.saveQuestion(stem, "s_math", listOf(kp), emptyList(), listOf(cause), "manual", null, "", "", "", emptyList(), false)

    private fun start() { scenario = launchApp() }

    private fun has(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(text: String) = rule.waitUntil(15_000) { has(text) }
    private fun tap(text: String) {
        rule.waitUntil(15_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodesWithText(text)[0].performClick(); rule.waitForIdle()
    }
    private fun scrollTo(text: String) {
        waitFor(text)
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text, substring = true))
    }
    private fun tapInList(text: String) { scrollTo(text); tap(text) }
    private fun tapInPage(text: String) {
        waitFor(text)
        rule.onAllNodesWithText(text)[0].performScrollTo().performClick(); rule.waitForIdle()
    }

    @Test fun overviewHidesASignalAndReviewsItsQuestions() {
        val ids = listOf(save("求 y=x²-2x 的最小值"), save("求 y=x²+4x 的最小值"), save("求 y=2x²-8x 的最小值")).map { it.id }
        start()
        tap("错题分析")
        waitFor("范围内 3 道题")
        assertTrue(has("近7天正确率"))
        // The cause signal is the second recommendation; hiding it is stored and offered for restore.
        tapInList("暂不关注")
        rule.waitUntil(10_000) { MistakeAnalysisStore(app.repo).dismissed().any { it.startsWith("cause:") } }
        waitFor("查看已暂不关注的项")
        tap("二次函数最值")
        tap("复习这 3 道原题")
        rule.waitUntil(10_000) { app.repo.unfinishedReviewSession() != null }
        // 会话按知识点覆盖取题（同一知识点的题合为一道），取的都是这个信号的原题。
        assertTrue(app.repo.unfinishedReviewSession()!!.questionIds.let { it.isNotEmpty() && ids.containsAll(it) })
    }

    @Test fun aiAnalysisIsSavedAndReusedWhileDataIsUnchanged() {
        val qs = listOf(save("解方程 x²=4"), save("解方程 x²=9"), save("解方程 x²=16"))
        val reply = JSONObject().put("summary", "开方时常漏掉负根").put("weakPoints", JSONArray().put(
            JSONObject().put("title", "漏负根").put("questionIds", JSONArray(qs.map { it.id }))
                .put("evidence", "三题都只写正根").put("cause", "概念").put("advice", "写出 ± 两个根").put("severity", 4),
        )).toString()
        // 后台任务（知识路径同用 ANALYZE，学习内容等）先接一个不带回复的替身；等知识路径请求过去，
        // 再把 ANALYZE 指回带预设分析的替身。
        val background = ProviderStandIn().start().also { sink = it }
        useStandIn(background, "anthropic")
        standIn = ProviderStandIn(listOf(reply)).start().also { useStandIn(it) }
        Capability.entries.forEach { app.repo.bind(it.key, "standin-anthropic", "stand-in-text") }
        start()
        rule.waitUntil(30_000) { background.requests.any { "知识树映射器" in it.body } }
        rule.waitForIdle(); Thread.sleep(2_000); rule.waitForIdle()
        app.repo.bind(Capability.ANALYZE.key, "standin-openai", "stand-in-text")
        tap("错题分析")
        tapInList("AI 分析")
        tap("开始分析")
        rule.waitUntil(30_000) { has("开方时常漏掉负根") }
        val report = MistakeAnalysisStore(app.repo).report(AnalysisScope(days = 30))!!
        assertEquals("漏负根", report.content.getJSONArray("weakPoints").getJSONObject(0).getString("title"))
        val calls = standIn!!.requests.count { it.method == "POST" }
        // Opening the page again on the same data shows the saved report without a model call.
        rule.onNodeWithContentDescription("返回").performClick()
        tap("错题分析")
        scrollTo("数据未变化，显示已保存的分析")
        assertTrue(has("开方时常漏掉负根"))
        assertFalse(has("重新分析"))
        assertEquals(calls, standIn!!.requests.count { it.method == "POST" })
    }

    @Test fun statisticsShowCountsDistributionsAndOpenTheBook() {
        save("计算 3/4 + 1/6", cause = "粗心"); save("计算 5/6 - 1/4", cause = "粗心")
        start()
        tap("学习统计")
        waitFor("录入错题")
        assertTrue(has("数学"))
        assertTrue(has("粗心"))
        assertTrue(has("已解锁") && has("/ 9 枚"))
        tapInPage("查看题目")
        rule.waitUntil(10_000) { !has("录入错题") }
    }

    @Test fun knowledgeMapShowsMasteryTreeAndPractisesAPoint() {
        save("求 y=x²-6x+5 的最小值")
        start()
        tap("错题分析")
        tap("进展")
        tapInList("知识点图谱")
        waitFor("二次函数")
        waitFor("错 1 道 · 掌握 0/4")
        tap("二次函数最值")
        rule.waitUntil(10_000) { !has("知识点层级") }
    }
}
