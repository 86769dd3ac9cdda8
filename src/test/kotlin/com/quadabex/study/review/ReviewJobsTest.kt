/*
 * Drives the review and practice flows end to end through MainActivity on a tall screen, then
 * checks both what is shown and the rows the repository wrote. Each test seeds questions through
 * app.repo, may pull their due time back with dueNow, launches the app, and steps the UI with the
 * local helpers waitFor, tap and tab. Tests that reach AI features first switch off automatic
 * knowledge cards with cardsOff and pass replies to standInFor, listed in the order the flow will
 * ask for them. The scenario and both ProviderStandIn instances live in fields so tearDown can
 * close whichever of them a test created.
 */
package com.quadabex.study.review

import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.quadabex.study.AppRule
import com.quadabex.study.app
import com.quadabex.study.data.Question
import com.quadabex.study.launchApp
import com.quadabex.study.screenTexts
import com.quadabex.study.waitForText
import com.quadabex.study.ai.useStandIn
import com.quadabex.study.ai.Capability
import org.json.JSONObject
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import stubs.ProviderStandIn

/** 复习计划、复习会话与复习结果，从 MainActivity 打开。 */
@OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h1600dp")
class ReviewJobsTest {
    @get:Rule val start = AppRule()
    // 效果协程走标准测试调度器：withContext(IO) 之后回到主线程继续（同真机的主线程调度）。
    @get:Rule val rule = createEmptyComposeRule(StandardTestDispatcher())
    /**
     * Holds the ProviderStandIn that carries the preset replies. dump reads its requests, and the
     * variant test counts its chat-completion calls. It stays null in tests that never call
     * standInFor, which the safe calls in tearDown and dump allow.
     */
    private var standIn: ProviderStandIn? = null
    /**
     * Holds the reply-less ProviderStandIn registered first in standInFor, kept so tearDown can
     * close it.
     */
    private var sink: ProviderStandIn? = null

    /**
     * Set by open, or directly by a test that launches on a route. The back-press lambda in the
     * peek test dereferences it with !!, so that test must open the app first.
     */
    private var scenario: androidx.test.core.app.ActivityScenario<com.quadabex.study.MainActivity>? = null

    /**
     * Runs after every test, and each close is skipped while its field is still null.
     */
    @After fun tearDown() { scenario?.close(); standIn?.close(); sink?.close() }

    private fun open() { scenario = launchApp() }

    /** 预设回复只给判分与出题；后台的知识路径（ANALYZE）接一个不带回复的替身，免得抢走回复。 */
    private fun standInFor(replies: List<String>) {
        // The first registration is the one given the extra "anthropic" argument and no replies.
        // The second uses the reply list.
        useStandIn(ProviderStandIn().start().also { sink = it }, "anthropic")
        useStandIn(ProviderStandIn(replies).start().also { standIn = it })
        app.repo.bind(Capability.ANALYZE.key, "standin-anthropic", "stand-in-text")
    }

    /**
     * Saves a manual math question tagged 一元二次方程 with mistake type 计算错误, and only the stem and
     * answer vary. The returned Question supplies the id used in the SQL checks.
     */
    private fun save(stem: String, answer: String): Question =
        app.repo.saveQuestion(stem, "s_math", listOf("一元二次方程"), emptyList(), listOf("计算错误"), "manual", null, "", answer, "", emptyList(), false)

    /** 让保存的题今天到期。 */
    private fun dueNow() {
        app.repo.snapshot()
        // Sets every review card, not just the newest, to now minus 86,400,000 ms (one day), so
        // all saved questions count as due today.
        app.repo.db.db().execSQL("UPDATE review_cards SET due_at=?", arrayOf(System.currentTimeMillis() - 86_400_000L))
        // Knowledge points get the same past due time, so that side of the queue is due as well.
        app.repo.db.db().execSQL("UPDATE knowledge_review_progress SET due_at=?", arrayOf(System.currentTimeMillis() - 86_400_000L))
    }

    /**
     * Builds diagnostic text for failed waits. It holds the last 300 characters of each request
     * body sent to standIn, the learning-content state fields, and the stored AI tasks for the
     * cards owner.
     */
    private fun dump() = " 请求：" + standIn?.requests?.map { it.path + " " + it.body.takeLast(300) } + " 小知识：" + app.learningContent.state.value.let { listOf(it.cardStatus, it.storageError, it.autoCards, it.ready, it.pool) } + " 任务：" + app.aiTasks.load(com.quadabex.study.learning.ContentKind.CARDS.owner)
    /**
     * Substring match over the merged tree. fetchSemanticsNodes returns an empty list instead of
     * throwing, so this can be polled inside waitUntil.
     */
    private fun has(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(text: String) {
        // Rethrows the timeout as an AssertionError that keeps it as its cause. The message adds
        // every text on screen plus dump, so a failure shows what the screen held instead.
        try { rule.waitUntil(15_000) { has(text) } } catch (e: Throwable) {
            throw AssertionError("等不到「$text」；屏幕上：" + rule.screenTexts() + dump(), e)
        }
    }
    /** 点含 [text] 的节点；有文字恰为 [text] 的节点时点它。 */
    private fun tap(text: String) {
        waitFor(text)
        // Picks the match mode. When a node with exactly this text exists, substring matching is
        // turned off, so a longer label that merely contains the words is not clicked first.
        val exact = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
        // Scrolls the first scrollable container until the target is in view. runCatching ignores
        // screens with no scrollable node and targets outside that container.
        runCatching { rule.onAllNodes(hasScrollToNodeAction())[0].performScrollToNode(hasText(text, substring = !exact)) }
        // Clicks the first match, then waits for idle so the next step sees the recomposed screen.
        rule.onAllNodesWithText(text, substring = !exact)[0].performClick(); rule.waitForIdle()
    }
    /** 点底栏的主 tab。 */
    private fun tab(label: String) {
        // Requiring Role.Tab as well as the label keeps the bottom-bar tab apart from any other
        // node whose text is exactly that label.
        val m = hasText(label) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)
        rule.waitUntil(15_000) { rule.onAllNodes(m).fetchSemanticsNodes().isNotEmpty() }
        // onNode needs exactly one match, so this fails if two tabs share the label.
        rule.onNode(m).performClick(); rule.waitForIdle()
    }
    /** 从首页经题本打开题目详情，再点“来道类似的”进入练习范围。 */
    private fun practiceFrom(stem: String) {
        open()
        tab("题本")
        tap(stem)
        tap("来道类似的")
    }
    /**
     * Turns off automatic knowledge-card generation and blocks until that job completes, so no
     * card request can take one of the preset replies.
     */
    private fun cardsOff() = kotlinx.coroutines.runBlocking { app.learningContent.setAutomatic(com.quadabex.study.learning.ContentKind.CARDS, false).join() }
    /**
     * Builds one generated question in the JSON form fed back as an AI reply: short-answer type,
     * difficulty 2, knowledge point 一元二次方程. Its solution 开平方 is what the AI practice test later
     * finds with LIKE.
     */
    private fun gen(stem: String, answer: String) = JSONObject().put("stem", stem).put("answer", answer).put("solution", "开平方")
        .put("options", org.json.JSONArray()).put("type", "short").put("kp", org.json.JSONArray().put("一元二次方程")).put("difficulty", 2).put("diagrams", org.json.JSONArray())
    /**
     * Reads the first column of the first row as an int. The query must return at least one row,
     * as COUNT(*) always does.
     */
    private fun count(sql: String, vararg args: String) =
        app.repo.db.db().rawQuery(sql, args).use { it.moveToFirst(); it.getInt(0) }

    /**
     * Two due questions give a plan figure of 2. The first is graded right by the learner and the
     * second marked mastered. Afterwards no unfinished session remains, and both questions have
     * review items.
     */
    @Test fun planStartsASessionThatIsGradedAndFinished() {
        val a = save("解方程 x²=4", "x=±2")
        val b = app.repo.saveQuestion("用配方法解 x²+2x=3", "s_math", listOf("配方法"), emptyList(), listOf("计算错误"), "manual", null, "", "x=1 或 x=-3", "", emptyList(), false)
        dueNow()
        open()
        waitFor("今日预计复习 2 道题")
        tab("复习")
        waitFor("每类最多")
        tap("开始复习")
        waitFor("第 1/2 题")
        tap("我答对了")
        waitFor("答对了")
        tap("下一题")
        waitFor("第 2/2 题")
        tap("已经掌握")
        waitFor("本轮复习 2/2 道")
        // A finished session is no longer returned as unfinished, so the id is null.
        val sid = app.repo.unfinishedReviewSession()?.id
        assertEquals(null, sid)
        assertEquals(2, count("SELECT COUNT(*) FROM review_items WHERE question_id IN (?,?)", a.id, b.id))
        // 两道题同等到期，先出哪道不定：查先判的那道（review_items 按判题顺序写入）。
        val first = app.repo.db.db().rawQuery("SELECT question_id FROM review_items WHERE question_id IN (?,?) ORDER BY rowid LIMIT 1", arrayOf(a.id, b.id)).use { it.moveToFirst(); it.getString(0) }
        // Only the question answered with 我答对了 must have right_count 1. The mastered one is not
        // checked here.
        assertEquals(1, count("SELECT right_count FROM review_cards WHERE question_id=?", first))
    }

    /**
     * Peeks at the answer and marks the first question wrong, then marks the second not
     * understood. The result then counts two wrong, and its links open the mistake book, practice
     * and home in turn.
     */
    @Test fun sessionPeeksGradesWrongAndStillNotUnderstoodThenResultLeadsOn() {
        val a = save("解方程 x²=9", "x=±3")
        val b = app.repo.saveQuestion("用配方法解 (x+2)²=9", "s_math", listOf("配方法"), emptyList(), listOf("计算错误"), "manual", null, "", "x=1 或 x=-5", "", emptyList(), false)
        dueNow()
        open()
        tap("开始复习")
        waitFor("第 1/2 题")
        tap("看答案")
        // Either answer can appear, because the order of two equally due questions is not fixed.
        rule.waitUntil(10_000) { has("x=±3") || has("x=1 或 x=-5") }
        tap("我答错了")
        rule.waitUntil(10_000) { has("这题记为答错") || has("还差一点") }
        // When 还差一点 appears instead, a second tap of 我答错了 settles the question as wrong, so both
        // paths end at the same verdict.
        if (has("还差一点")) { tap("我答错了"); waitFor("这题记为答错") }
        tap("下一题")
        waitFor("第 2/2 题")
        tap("还是没弄懂")
        waitFor("已记为没弄懂，这题很快会再出现")
        tap("下一题")
        waitFor("答对 0 · 答错 2")
        // The result lists the stems' plain text, brackets kept.
        waitFor("用配方法解 (x+2)²=9")
        // Both the peeked-then-wrong card and the not-understood card must have a wrong count
        // above zero.
        assertEquals(2, count("SELECT COUNT(*) FROM review_cards WHERE wrong_count>0 AND question_id IN (?,?)", a.id, b.id))
        // Back goes through the activity's dispatcher to return to the result screen, so the next
        // link can be tapped.
        val back = { scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }; rule.waitForIdle() }
        tap("去错题本"); waitFor("筛选"); back()
        tap("练一练"); waitFor("生成练习"); back()
        tap("回首页"); waitFor("今日预计复习")
    }

    /**
     * One preset verdict of correct is used. The test checks that its reason is shown, the card
     * gains exactly one right answer, and one attempt row references an AI result.
     */
    @Test fun aiVerdictIsShownAndAppliedOnce() {
        cardsOff()
        standInFor(listOf(JSONObject().put("correct", true).put("reason", "两个根都写出来了").toString()))
        val a = save("解方程 x²=4", "x=±2")
        dueNow()
        open()
        tap("开始复习")
        waitFor("第 1/1 题")
        // Types into the first editable field, which is the answer box of the single-question
        // session.
        rule.onAllNodes(androidx.compose.ui.test.hasSetTextAction())[0].performTextInput("x=2 或 x=-2")
        tap("交给 AI 判分")
        waitFor("两个根都写出来了")
        waitFor("答对了")
        // A right_count of 1 rather than 2 shows the verdict was applied once.
        assertEquals(1, count("SELECT right_count FROM review_cards WHERE question_id=?", a.id))
        assertEquals(1, count("SELECT COUNT(*) FROM review_attempts WHERE question_id=? AND ai_result_id IS NOT NULL", a.id))
    }

    /**
     * Builds a two-question practice set from the bank and answers one right and one wrong. It
     * then checks the summary and that both items have an answered time.
     */
    @Test fun practiceSetFromTheBankIsAnsweredAndSummarised() {
        val a = save("解方程 x²=16", "x=±4")
        save("解方程 x²=25", "x=±5")
        practiceFrom("x²=16")
        tap("生成练习")
        tap("开始答题")
        waitFor("第 1/2 题")
        tap("提交")
        tap("我做对了")
        tap("下一题")
        waitFor("第 2/2 题")
        tap("提交")
        tap("我做错了")
        tap("查看结果")
        waitFor("2 道，答对 1 道")
        assertEquals(2, count("SELECT COUNT(*) FROM practice_items WHERE answered_at IS NOT NULL"))
        // The >= lets other cards also carry wrong counts. At least one must exist after the wrong
        // practice answer.
        assertTrue(count("SELECT COUNT(*) FROM review_cards WHERE wrong_count>0") >= 1)
    }

    /**
     * One preset reply carries two cards. The test waits until the pool holds both, opens practice
     * from the 配方法 question, and checks that a single card is laid out and can be flipped.
     */
    @Test fun knowledgeCardsAreGeneratedAndFlippedWhileWaiting() {
        // Each card is an array of three strings. The second and third are the front and back text
        // that qa below looks for.
        val cards = JSONObject().put("cards", org.json.JSONArray()
            .put(org.json.JSONArray().put("t0").put("判别式小于零时方程有几个实根？").put("没有实根"))
            .put(org.json.JSONArray().put("t1").put("配方法第一步做什么？").put("把二次项系数化为 1"))).toString()
        standInFor(listOf(cards))
        // 钥匙库替身在应用创建之后才装上，先按已就绪的存储重读一次小知识库存。
        kotlinx.coroutines.runBlocking { app.learningContent.reloadAfterRestore() }
        app.repo.saveQuestion("用配方法解 x²+2x-3=0", "s_math", listOf("配方法"), emptyList(), listOf("计算错误"), "manual", null, "", "x=1 或 x=-3", "", emptyList(), false)
        app.repo.saveQuestion("判断 x²+x+1=0 的根", "s_math", listOf("判别式"), emptyList(), listOf("概念不清"), "manual", null, "", "无实根", "", emptyList(), false)
        practiceFrom("x²+2x-3=0")
        // The sum of pool cards and slots must reach 2, the number of cards in the reply. dump is
        // attached if it never does.
        try { rule.waitUntil(20_000) { app.learningContent.state.value.pool.cards.size + app.learningContent.state.value.pool.slots.size == 2 } }
        catch (e: Throwable) { throw AssertionError(dump(), e) }
        tap("只用题库")
        tap("生成练习")
        waitFor("等候小知识")
        // 参照题的考点（配方法）上的卡不摆出来，另一张摆在第 0 格。
        val qa = listOf("判别式小于零时方程有几个实根？" to "没有实根", "配方法第一步做什么？" to "把二次项系数化为 1")
        rule.waitUntil(15_000) { qa.any { has(it.first) } }
        val shown = qa.filter { has(it.first) }
        // Only one of the two card questions may be visible at once.
        assertEquals(1, shown.size)
        // The test tag knowledge-card-0 names slot 0. Clicking it shows the answer, which also
        // sets that slot's answerShown.
        rule.onNode(androidx.compose.ui.test.hasTestTag("knowledge-card-0")).performClick()
        waitFor(shown[0].second)
        assertTrue(app.learningContent.state.value.pool.slots.any { it.answerShown })
    }

    /**
     * With the audit limit at 1, the first variant is rejected and the session reports the limit
     * while keeping the original question. The second variant is approved, and its attempt stores
     * the audit note.
     */
    @Test fun variantIsAuditedStoredAndShownOrRejectedWithItsReason() {
        cardsOff()
        // 审核上限 1：第一题的变式离题，本地语义审核（与簇中心的相似度）不通过即回到原题并说明原因。
        app.settings.putInt("reviewAuditLimit", 1)
        val kp = org.json.JSONArray().put("一元二次方程").put("配方法")
        // Replies in the order requested: an off-topic English stem, the on-topic variant for
        // x²-25=0, and one logic-audit approval.
        standInFor(listOf(gen("Describe the water cycle and the role of evaporation in it.", "蒸发").put("kp", kp).toString(),
            gen("求方程 x²-25=0 的两个根", "x=±5").put("kp", kp).toString(), """{"approved":true,"issues":[]}"""))
        val ids = listOf(save("解方程 x²=4", "x=±2").id, app.repo.saveQuestion("解方程 x²=9", "s_math", listOf("配方法"), emptyList(),
            listOf("计算错误"), "manual", null, "", "x=±3", "", emptyList(), false).id)
        dueNow()
        open()
        // Waits up to two minutes until both questions belong to a cluster, since the local
        // semantic audit needs the cluster center to compare against.
        rule.waitUntil(120_000) { ids.all { app.repo.clusters.ofQuestion(it) != null } }
        tap("开始复习")
        tap("举一反三")
        waitFor("已达到审核拒绝上限")
        tap("我答对了")
        tap("下一题")
        waitFor("第 2/2 题")
        tap("举一反三")
        waitFor("x²-25=0 的两个根")
        // The LIKE pattern requires the stem followed later by the pass note 变式审核通过 inside
        // generated_json.
        assertEquals(1, count("SELECT COUNT(*) FROM review_attempts WHERE generated_json LIKE ?", "%x²-25=0%变式审核通过%"))
        assertEquals(1, count("SELECT COUNT(*) FROM review_attempts WHERE generated_json LIKE ?", "%已达到审核拒绝上限%"))
        // 两次出题、一次逻辑审核（离题的变式在本地语义审核就被拒）。
        assertEquals(3, standIn!!.requests.count { it.path.endsWith("/chat/completions") })
    }

    /**
     * Three preset replies, each a set with one generated question, must yield three practice
     * items with no source question id.
     */
    @Test fun practiceSetIsGeneratedByAi() {
        cardsOff()
        val stems = listOf("解方程 x²=36", "解方程 x²-1=0", "解方程 (x-1)²=4")
        standInFor(stems.map { JSONObject().put("questions", org.json.JSONArray().put(gen(it, "略"))).toString() })
        save("解方程 x²=16", "x=±4")
        practiceFrom("x²=16")
        tap("生成练习")
        tap("开始答题")
        waitFor("第 1/3 题")
        // The screen texts are the failure message. Any of the three stems may appear first.
        assertTrue(rule.screenTexts().toString(), stems.any { has(it) })
        // Each item's generated_json contains the solution 开平方 written by gen.
        assertEquals(3, count("SELECT COUNT(*) FROM practice_items WHERE question_id IS NULL AND generated_json LIKE ?", "%开平方%"))
    }

    @Test fun wrongGeneratedQuestionJudgedByAiFlowsBackAsAMistake() {
        cardsOff()
        standInFor(listOf(JSONObject().put("correct", false).put("reason", "漏了负根").toString()))
        // Creates the set directly with one item whose question id is null and whose JSON carries
        // subjectId s_math. The run is then opened by its route.
        val set = app.repo.createPracticeSet("ai", 1, "medium", "{}")
        app.repo.addPracticeItem(set.id, 1, null, gen("解方程 x²=49", "x=±7").put("subjectId", "s_math").toString())
        scenario = launchApp(com.quadabex.study.nav.R.practiceRun(set.id))
        // 第一次 waitForText 完成 launchApp(route) 的导航。
        rule.waitForText("x²=49")
        rule.onAllNodes(androidx.compose.ui.test.hasSetTextAction())[0].performTextInput("x=7")
        tap("提交")
        tap("让 AI 判定我的作答")
        waitFor("漏了负根")
        tap("按 AI 判定记为错误")
        waitFor("查看结果")
        // The join counts 1 only when a practice-sourced question points back to this set and has
        // a mistake record.
        assertEquals(1, count("SELECT COUNT(*) FROM questions q JOIN mistake_records m ON m.question_id=q.id WHERE q.source_type='practice' AND q.origin_practice_set_id=?", set.id))
    }
}
