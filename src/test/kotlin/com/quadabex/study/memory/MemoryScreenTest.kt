/*
 * Tests the memory page, opened on the memory route. The first test goes through suggestions,
 * candidate cards, deletion, cluster membership and review audit settings; the second backs memory
 * up with a password, clears it and restores it. seedCards writes one companion message and queues
 * an extraction reply so the background job creates the cards, and the saved questions give
 * clustering something to work on. Clicks use the semantic OnClick action, and each step polls
 * app.memory or app.repo.clusters through until before the next tap.
 */
package com.quadabex.study.memory

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.quadabex.study.AppRule
import com.quadabex.study.ai.Capability
import com.quadabex.study.ai.useStandIn
import com.quadabex.study.app
import com.quadabex.study.launchApp
import com.quadabex.study.screenTexts
import com.quadabex.study.waitForText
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
import org.robolectric.Shadows.shadowOf
import stubs.ProviderStandIn
import java.io.File

/** 任务 4：记忆页，从 MainActivity 打开；记忆卡由替身的提取回复合成，簇归属由本地向量模型在后台算出。 */
@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
class MemoryScreenTest {
    @get:Rule(order = 0) val start = AppRule()
    /**
     * The compose rule runs on a StandardTestDispatcher.
     */
    @get:Rule(order = 1) val rule = createEmptyComposeRule(StandardTestDispatcher())
    private var standIn: ProviderStandIn? = null
    /**
     * sink serves every capability except COMPANION and has no replies queued.
     */
    private var sink: ProviderStandIn? = null

    @After fun tearDown() { standIn?.close(); sink?.close() }

    /**
     * Every card cites the same source message and slot, with confidence 0.9.
     */
    private fun card(text: String, kind: String, source: String) =
        JSONObject().put("text", text).put("kind", kind).put("slot", "学习习惯").put("sources", JSONArray().put(source)).put("confidence", 0.9)

    /** 一段陪伴对话按替身回复合成这些卡（Trait 卡先是待确认），然后启动应用。 */
    private fun seedCards(vararg cards: Pair<String, String>) {
        // A batch size of 1 means the single seeded message is enough to start extraction.
        app.settings.putInt("memoryBatchSize", 1)
        val session = app.repo.companionSession(app.repo.personas.active().id)
        val message = app.repo.appendMessage(session.id, "user", "我习惯晚上复习，做题前喜欢先看例题")
        // All given cards go into one reply, so a single extraction produces all of them.
        val reply = JSONObject().put("cards", JSONArray().apply { cards.forEach { put(card(it.first, it.second, message.id)) } })
        // 记忆提取走学习伙伴（COMPANION）；其余能力（知识路径、学习内容等）接一个不带回复的替身，免得抢走回复。
        useStandIn(ProviderStandIn().start().also { sink = it }, "anthropic")
        standIn = ProviderStandIn(listOf(reply.toString())).start()
        useStandIn(standIn!!)
        Capability.entries.filter { it != Capability.COMPANION }.forEach { app.repo.bind(it.key, "standin-anthropic", "stand-in-text") }
    }

    private fun until(timeoutMs: Long = 60_000, check: () -> Boolean) = rule.waitUntil(timeoutMs) { runCatching(check).getOrDefault(false) }

    // 这一页查到的节点常是界限为零的（按坐标点会落到返回键上），所以按语义动作点。
    private fun click(node: SemanticsNodeInteraction) { node.performSemanticsAction(SemanticsActions.OnClick); rule.waitForIdle() }

    /** 点文字恰为 [text]（没有时含 [text]）的第一个可点节点。 */
    private fun tap(text: String) {
        rule.waitForText(text)
        // An exact match is preferred, so tapping "保存" does not hit a longer label that contains
        // it; substring matching is used only when no exact clickable node exists.
        val exact = rule.onAllNodes(hasText(text) and hasClickAction()).fetchSemanticsNodes().isNotEmpty()
        click(rule.onAllNodes(hasText(text, substring = !exact) and hasClickAction())[0])
    }

    private fun icon(description: String) = click(rule.onAllNodesWithContentDescription(description)[0])

    /** 标签恰为 [label] 的输入框改写为 [text]。 */
    private fun type(label: String, text: String) {
        rule.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(text); rule.waitForIdle()
    }

    /**
     * The arguments used here return cards of every status, which the rejected and superseded
     * checks below need.
     */
    private fun status(body: String) = app.memory.cards(true, null).filter { it.body == body }.map { it.status }

    @Test fun cardsCandidatesSuggestionsClustersAndAuditAreHandledOnTheMemoryPage() {
        seedCards("用户每晚九点复习" to "Context", "用户做题前喜欢先看例题" to "Trait", "用户喜欢把错题抄在本子上" to "Trait")
        val save = { stem: String -> app.repo.saveQuestion(stem, "s_math", emptyList(), emptyList(), emptyList(), "manual", null, "", "", "", emptyList(), false).id }
        val ids = listOf(save("解方程 x²-5x+6=0"), save("解方程 x²-7x+12=0"), save("Factor the quadratic x^2 - 5x + 6."), save("Solve the quadratic equation x^2 - 5x + 6 = 0."))
        app.settings.putBool("memoryWander", true)
        launchApp("memory")
        rule.waitForText("记忆与图式簇")
        val clusters = app.repo.clusters
        // Waits up to 120 s for both the extraction and the clustering to finish.
        until(120_000) { status("用户每晚九点复习").isNotEmpty() && ids.all { clusters.ofQuestion(it) != null } }
        // 闲逛建议：离上次互动已过半分钟的两个时刻各提一条。
        val now = System.currentTimeMillis()
        app.memory.proposeSuggestion(now + 60_000); app.memory.proposeSuggestion(now + 5 * 3_600_000)
        tap("刷新")
        // The header must show two Trait candidates, two suggestions and two cluster assignments.
        rule.waitForText("待确认 2 · 建议 2 · 簇归属 2")

        // 建议：一条填入待确认，一条拒绝本轮。
        tap("填入待确认")
        until { app.memory.suggestions().size == 1 }
        tap("拒绝本轮")
        until { app.memory.suggestions().isEmpty() }

        // 两条待确认卡：一条以后不要再记忆，另一条在编辑框里改写后确认。
        val traits = listOf("用户做题前喜欢先看例题", "用户喜欢把错题抄在本子上")
        tap("以后不要再记忆")
        // Exactly one of the two traits must become rejected, whichever one the first button
        // belongs to.
        until { traits.count { status(it) == listOf("rejected") } == 1 }
        icon("确认")
        rule.waitForText("编辑记忆")
        type("记忆", "用户做题前先看一道例题")
        tap("保存")
        until { status("用户做题前先看一道例题").isNotEmpty() }
        // Each original trait must end as either rejected or superseded.
        assertTrue(traits.all { status(it).single() in setOf("rejected", "superseded") })
        // 删掉一条（连同它的原文证据与出自同一原文的卡）。
        val before = app.memory.cards().size
        icon("删除")
        rule.waitForText("删除这条记忆后不会用于后续代答")
        click(rule.onAllNodesWithText("删除")[0])
        // Passes once the card count drops below the count taken before deletion.
        until { app.memory.cards().size < before }

        // 簇归属：一道并入候选簇，另一道全部忽略。
        val pending = ids.filter { clusters.candidates(it).isNotEmpty() }.associateWith { clusters.candidates(it).first().cluster.id }
        assertEquals(2, pending.size)
        tap("并入 1 题的簇")
        // Merging must move exactly one pending question into its target.
        until { pending.count { (question, target) -> clusters.ofQuestion(question)?.id == target } == 1 }
        tap("全部忽略")
        until { ids.all { clusters.candidates(it).isEmpty() } }
        rule.waitForText("暂无待确认归属")

        // 复习变式审核设置。
        // 第四个开关（启用记忆、闲逛建议、本地相似度审核之后）是云端逻辑审核。
        click(rule.onAllNodes(isToggleable())[3])
        type("连续拒绝次数", "5")
        tap("应用审核设置")
        rule.waitForText("复习变式审核设置已保存")
        // The defaults given to the getters differ from the expected values, so a setting that was
        // never written fails here.
        assertEquals(5, app.settings.getInt("reviewAuditLimit", 3))
        assertFalse(app.settings.getBool("reviewLogicAudit", true))
    }

    @Test fun memoryIsExportedEncryptedClearedAndImportedWithThePassword() {
        seedCards("用户每晚九点复习" to "Context")
        val scenario = launchApp("memory")
        rule.waitForText("记忆与图式簇")
        until { app.memory.cards().isNotEmpty() }
        tap("刷新")
        rule.waitForText("用户每晚九点复习")
        // The document-picker result is answered with this cache file.
        val file = File(app.cacheDir, "memory.enc")
        // Types the password, taps the action, then answers the activity started for a result with
        // RESULT_OK and the file URI.
        fun pick(action: String) {
            type("备份密码（不保存）", "correct-horse")
            tap(action)
            scenario.onActivity { a ->
                val sa = shadowOf(a)
                sa.receiveResult(sa.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
            }
            rule.waitForIdle()
        }
        pick("加密备份")
        until { file.length() > 0 }
        assertFalse(file.readText(Charsets.ISO_8859_1).contains("用户每晚九点复习"))
        tap("清空全部记忆与记忆图")
        tap("彻底清空")
        until { app.memory.cards().isEmpty() }
        rule.waitForText("暂无记忆")
        // Restoring with the same password must bring the card back.
        pick("恢复备份")
        until { app.memory.cards().any { it.body == "用户每晚九点复习" } }
        tap("刷新")
        rule.waitForText("用户每晚九点复习")
        // After refreshing, the empty-state text must no longer be shown.
        assertTrue(rule.screenTexts().none { it == "暂无记忆" })
    }
}
