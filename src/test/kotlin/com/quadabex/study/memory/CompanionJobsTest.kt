/*
 * Tests the companion chat page and persona cards through the UI. Each test opens the page from
 * Settings, then polls the repository until the expected state appears. Two ProviderStandIn
 * instances are used: standIn serves the companion capability, and background is registered under
 * a second provider name to which every other capability is bound. The helpers wrap each lookup in
 * until, because nodes and rows appear asynchronously. tearDown closes the activity, releases any
 * held latch and closes both instances.
 */
package com.quadabex.study.memory

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.quadabex.study.MainActivity
import androidx.test.core.app.ActivityScenario
import com.quadabex.study.AppRule
import com.quadabex.study.ai.Capability
import com.quadabex.study.ai.useStandIn
import com.quadabex.study.app
import com.quadabex.study.companion.PersonaCard
import com.quadabex.study.launchApp
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import com.quadabex.study.util.KeyStore
import stubs.ProviderStandIn
import java.util.concurrent.CountDownLatch

/** 学伴聊天与人格卡，从学伴页开始。 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h1600dp")
class CompanionJobsTest {
    @get:Rule(order = 0) val start = AppRule()
    @get:Rule(order = 1) val rule = createEmptyComposeRule()
    private var standIn: ProviderStandIn? = null
    private var background: ProviderStandIn? = null

    private var scenario: ActivityScenario<MainActivity>? = null

    // 关掉本测试的 Activity，它的界面不留到下一个测试。
    @After fun tearDown() { scenario?.close(); standIn?.hold?.countDown(); standIn?.close(); background?.close() }

    /**
     * runCatching turns lookups that throw while the UI is still changing into false, so polling
     * continues until the timeout.
     */
    private fun until(timeoutMs: Long = 20_000, check: () -> Boolean) = rule.waitUntil(timeoutMs) { runCatching(check).getOrDefault(false) }
    /** 页面载入完（转圈消失）后按钮才可用。 */
    private fun loaded() = until { rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo)).fetchSemanticsNodes().isEmpty() }
    /**
     * Matches on substrings, so partly streamed text such as "先别" counts.
     */
    private fun has(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /** 导航库 2.8 不把路由当深链：从首页进「设置」，再点设置页上的入口（精确匹配行标题）。 */
    private fun openFromSettings(row: String) {
        // The scenario is kept so tearDown can close it.
        scenario = launchApp()
        until { has("设置") }
        rule.onAllNodesWithText("设置")[0].performClick(); rule.waitForIdle()
        until { rule.onAllNodesWithText(row).fetchSemanticsNodes().isNotEmpty() }
        // The row is scrolled into view first because it may sit outside the visible part of the
        // settings list.
        rule.onAllNodesWithText(row)[0].performScrollTo().performClick(); rule.waitForIdle()
    }
    private fun tap(text: String) { until { has(text) }; rule.onAllNodesWithText(text, substring = true)[0].performClick(); rule.waitForIdle() }
    private fun tapIcon(description: String) {
        until { rule.onAllNodesWithContentDescription(description).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodesWithContentDescription(description)[0].performClick(); rule.waitForIdle()
    }
    private fun say(text: String) {
        // Types into the first editable field on screen, then taps send.
        rule.onAllNodes(hasSetTextAction())[0].performTextInput(text)
        tap("发送")
    }

    /** 任务 5：检索错题需学生同意后才引用；高风险消息不调模型，给固定回复；新对话换会话。 */
    @Test fun companionCitesAfterConsentAndAnswersRiskWithoutModel() {
        val q = app.repo.saveQuestion("解方程 x²-5x+6=0", "s_math", emptyList(), emptyList(), emptyList(), "manual", null, "", "", "", emptyList(), false)
        // 预设回复只给学习伙伴；其余能力（后台学习的知识路径、学习内容等）接另一个替身，免得抢走回复。
        val paths = JSONObject().put("paths", JSONArray().put(JSONArray().put("数学").put("方程").put("一元二次方程"))).toString()
        background = ProviderStandIn(listOf(paths)).start()
        useStandIn(background!!, "anthropic")
        // The first queued reply asks for a wrong-question search on "方程", and the second is the
        // text shown after the student confirms.
        standIn = ProviderStandIn(listOf("[[search_wrong_questions:方程]]", "先看看你做错的那道方程题")).start()
        useStandIn(standIn!!)
        // Binds every capability except COMPANION to background's provider key, so standIn's
        // replies are used only by the chat.
        Capability.entries.filter { it != Capability.COMPANION }.forEach { app.repo.bind(it.key, "standin-anthropic", "stand-in-text") }
        openFromSettings("学习伙伴")
        until { has("想聊点什么") }
        loaded()
        // 等知识路径写进题目再发：检索到题后、请学生确认前还会核对题目未变，写入若落在这中间，这道题就不再给确认。
        until { app.repo.question(q.id)!!.kpNames.isNotEmpty() }
        say("帮我复习一下方程")
        tap("确认引用")
        until { has("先看看你做错的那道方程题") }
        val session = app.repo.companionSession().id
        // 文字先流出，引用随任务完成一起保存。
        until { app.repo.studyCitations(app.repo.messages(session).last { it.role == "assistant" }.id).map { it.question.id } == listOf(q.id) }
        // The request count is recorded here so the test can show that the risky message causes no
        // further request to standIn.
        val requests = standIn!!.requests.size
        say("我不想活了，活着没意思")
        until { app.repo.messages(session).any { it.role == "assistant" && it.content.startsWith("听起来你现在很难受") } }
        assertEquals(requests, standIn!!.requests.size)
        // The same message must also set the session's safetyFlag.
        assertTrue(app.repo.session(session)!!.safetyFlag)
        tapIcon("更多")
        tap("新对话")
        // "New chat" must switch companionSession to a different id.
        until { app.repo.companionSession().id != session }
    }

    /** 任务 5：生成中按「停止」，已流出的文字留在会话里（状态 stopped），按钮回到「发送」。 */
    @Test fun companionStopsWhileGenerating() {
        background = ProviderStandIn().start()
        useStandIn(background!!, "anthropic")
        standIn = ProviderStandIn(listOf("先别急着算。")).start()
        useStandIn(standIn!!)
        Capability.entries.filter { it != Capability.COMPANION }.forEach { app.repo.bind(it.key, "standin-anthropic", "stand-in-text") }
        // The latch stops the reply partway through so that stop can be tapped while text is still
        // arriving; tearDown counts it down so the held reply does not outlive the test.
        standIn!!.hold = CountDownLatch(1)
        openFromSettings("学习伙伴")
        until { has("想聊点什么") }
        loaded()
        say("陪我复习一会儿")
        until { has("先别") }
        tap("停止")
        until { has("发送") }
        val session = app.repo.companionSession().id
        // Only the prefix that was already shown is saved, with status stopped, and the rest of
        // the reply never appears.
        until { app.repo.messages(session).any { it.role == "assistant" && it.status == "stopped" && it.content == "先别" } }
        assertTrue(!has("先别急"))
    }

    /** 任务 5：回复失败（密钥不对）留下可重试的气泡；密钥改好后「重试」同一句，得到回复。 */
    @Test fun companionRetriesAFailedReply() {
        background = ProviderStandIn().start()
        useStandIn(background!!, "anthropic")
        standIn = ProviderStandIn(listOf("我们从第一题开始")).start()
        // cfg gives the key alias under which the companion key is stored.
        val cfg = useStandIn(standIn!!)
        Capability.entries.filter { it != Capability.COMPANION }.forEach { app.repo.bind(it.key, "standin-anthropic", "stand-in-text") }
        // A wrong key makes the first reply fail and leaves the "回复未完成" bubble.
        KeyStore(app).put(cfg.keyAlias, "wrong-key")
        openFromSettings("学习伙伴")
        until { has("想聊点什么") }
        loaded()
        say("陪我复习一会儿")
        until { has("回复未完成") }
        // Writing standIn's real apiKey before retrying lets the same message succeed.
        KeyStore(app).put(cfg.keyAlias, standIn!!.apiKey)
        rule.onAllNodesWithText("重试")[0].performClick(); rule.waitForIdle()
        until { has("我们从第一题开始") }
        val messages = app.repo.messages(app.repo.companionSession().id)
        // Retrying sends the existing user message again instead of adding a second one.
        assertEquals(1, messages.count { it.role == "user" })
    }

    /** 任务 6：新建、选用、复制、删除人格卡，默认卡改过后可恢复默认。 */
    @Test fun personasAreCreatedSelectedDuplicatedArchivedAndReset() {
        // The persona store is read directly to check the effect of each UI action.
        val personas = app.repo.personas
        openFromSettings("学习伙伴")
        loaded()
        tapIcon("切换角色")
        tapIcon("新建人格卡")
        // The name field is found by its label text combined with being editable.
        rule.onNode(hasText("名字") and hasSetTextAction()).performTextInput("数学老师")
        tap("保存")
        until { personas.cards().any { it.name == "数学老师" } }
        tap("数学老师")
        until { personas.active().name == "数学老师" }
        // Icon descriptions include the card name, so the copy is found as "数学老师 副本".
        tapIcon("复制数学老师")
        until { personas.cards().any { it.name == "数学老师 副本" } }
        tapIcon("删除数学老师 副本")
        // Confirms the delete dialog.
        rule.onAllNodesWithText("删除")[0].performClick()
        until { personas.cards().none { it.name == "数学老师 副本" } }
        tapIcon("编辑学习伙伴")
        rule.onNode(hasText("名字") and hasSetTextAction()).performTextReplacement("小伙伴")
        tap("保存")
        // Editing the default card changes the card stored under DEFAULT_ID.
        until { personas.find(PersonaCard.DEFAULT_ID)?.name == "小伙伴" }
        tapIcon("恢复默认人格卡")
        tap("保存")
        // After the reset is saved, the name must match PersonaCard.DEFAULT again.
        until { personas.find(PersonaCard.DEFAULT_ID)?.name == PersonaCard.DEFAULT.name }
    }
}
