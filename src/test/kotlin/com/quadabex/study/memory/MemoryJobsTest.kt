/*
 * Checks LocalEmbedder directly, then two background jobs that run once MainActivity is launched.
 * The first job clusters questions and merges knowledge paths, and the second turns companion chat
 * into memory cards. Questions, messages and settings are written through app.repo and
 * app.settings before the launch, and ProviderStandIn supplies the model replies. until polls with
 * long timeouts because the jobs finish on their own schedule, and tearDown closes the activity
 * and the instance.
 */
package com.quadabex.study.memory

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.quadabex.study.AppRule
import com.quadabex.study.MainActivity
import com.quadabex.study.ai.useStandIn
import com.quadabex.study.app
import com.quadabex.study.semantic.LocalEmbedder
import com.quadabex.study.semantic.VectorMath
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import stubs.ProviderStandIn

/** 后台学习与后台记忆，以及本地向量模型。 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h1600dp")
class MemoryJobsTest {
    @get:Rule(order = 0) val start = AppRule()
    @get:Rule(order = 1) val rule = createEmptyComposeRule()
    private var standIn: ProviderStandIn? = null

    private var scenario: ActivityScenario<MainActivity>? = null

    // 关掉本测试的 Activity，它的界面不留到下一个测试。
    @After fun tearDown() { scenario?.close(); standIn?.close() }

    /**
     * The 60 s default leaves time for background jobs that include local embedding.
     */
    private fun until(timeoutMs: Long = 60_000, check: () -> Boolean) = rule.waitUntil(timeoutMs) { runCatching(check).getOrDefault(false) }

    @Test fun embedderPlacesSimilarSentencesCloser() {
        val embedder = LocalEmbedder(app)
        val a = embedder.embed("Solve the quadratic equation x^2 - 5x + 6 = 0.")
        val b = embedder.embed("Find the roots of the equation x^2 - 5x + 6 = 0.")
        val c = embedder.embed("The museum opens at nine in the morning on weekends.")
        // 384 is the embedding dimension the test expects from LocalEmbedder.
        assertEquals(384, a.dimension)
        assertNotEquals("model_failed", embedder.status)
        // The two equation paraphrases must be more than 0.2 closer in cosine similarity to each
        // other than to the unrelated sentence.
        assertTrue(VectorMath.cosine(a.values, b.values) > VectorMath.cosine(a.values, c.values) + 0.2)
    }

    /** 任务 7：前台启动后，相似题自动并簇，知识路径按替身回复合并。 */
    @Test fun backgroundLearningClustersQuestionsAndMergesPaths() {
        // Six identical path replies, so repeated path requests from the job all get the same
        // answer.
        standIn = ProviderStandIn(List(6) { JSONObject().put("paths", JSONArray().put(JSONArray().put("数学").put("方程").put("一元二次方程"))).toString() }).start()
        useStandIn(standIn!!)
        val save = { stem: String -> app.repo.saveQuestion(stem, "s_math", emptyList(), emptyList(), emptyList(), "manual", null, "", "", "", emptyList(), false).id }
        val a = save("Solve the quadratic equation x^2 - 5x + 6 = 0.")
        val b = save("Solve the quadratic equation x^2 - 5x + 6 = 0 for x.")
        val c = save("Describe the water cycle and the role of evaporation in it.")
        scenario = ActivityScenario.launch(MainActivity::class.java)
        val clusters = app.repo.clusters
        // Waits up to 120 s for all three questions to get a cluster.
        until(120_000) { listOf(a, b, c).all { clusters.ofQuestion(it) != null } }
        // a and b differ only by "for x", so they must share a cluster, while the unrelated c must
        // not.
        assertEquals(clusters.ofQuestion(a)!!.id, clusters.ofQuestion(b)!!.id)
        assertNotEquals(clusters.ofQuestion(a)!!.id, clusters.ofQuestion(c)!!.id)
        until {
            // Reads question_paths directly with LIKE to confirm that the path from the reply was
            // merged for a.
            app.database.db().rawQuery("SELECT COUNT(*) FROM question_paths WHERE question_id=? AND path LIKE '%一元二次方程%'", arrayOf(a)).use { it.moveToFirst() && it.getInt(0) > 0 }
        }
    }

    /** 任务 8：陪伴聊天被捕获、加密入库，按替身的提取回复合成记忆卡，并进入陪伴提示的记忆上下文。 */
    @Test fun backgroundMemoryConsolidatesChatIntoContext() {
        // A batch size of 1 lets a single message trigger consolidation.
        app.settings.putInt("memoryBatchSize", 1)
        val persona = app.repo.personas.active().id
        val session = app.repo.companionSession(persona)
        val message = app.repo.appendMessage(session.id, "user", "我下周三要考物理，最担心电路题")
        val extraction = JSONObject().put("cards", JSONArray().put(JSONObject().put("text", "用户下周三考物理，担心电路题")
            .put("kind", "Context").put("slot", "考试").put("sources", JSONArray().put(message.id)).put("confidence", 0.9)))
        standIn = ProviderStandIn(listOf(extraction.toString())).start()
        useStandIn(standIn!!)
        // The raw column must carry the vaultchat:v1: prefix, while repo.messages still returns
        // the plain text.
        val stored = app.database.db().rawQuery("SELECT content FROM chat_messages WHERE id=?", arrayOf(message.id)).use { it.moveToFirst(); it.getString(0) }
        assertTrue(stored.startsWith("vaultchat:v1:"))
        assertEquals("我下周三要考物理，最担心电路题", app.repo.messages(session.id).single().content)
        scenario = ActivityScenario.launch(MainActivity::class.java)
        until { app.memory.cards().any { it.body == "用户下周三考物理，担心电路题" && it.kind == "Context" } }
        // companionContext for a related query must include the new card's text.
        assertTrue(app.memory.companionContext("物理考试", persona).contains("用户下周三考物理，担心电路题"))
        assertTrue(standIn!!.requests.any { message.id in it.body })
    }
}
