/*
 * Tests how Repo lists and counts questions, using a fresh AppDatabase for each test. Each test
 * saves questions through the save helper, then reads them back with listQuestions, countQuestions
 * or randomQuestionsForPractice and checks ids, joined names and order. open runs before each test
 * and builds the database and Repo, and close shuts the database after it, so no rows carry over
 * between tests.
 */
package com.quadabex.study.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.quadabex.study.util.SettingsStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** 题库列表查询（错题本、搜索、回收站都走它）：关键词、学科筛选、各排序、软删与恢复。 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class RepoQuestionQueryTest {
    private lateinit var db: AppDatabase
    private lateinit var repo: Repo

    @Before fun open() {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        db = AppDatabase(ctx)
        repo = Repo(db, SettingsStore(db), ctx.filesDir)
    }

    @After fun close() = db.close()

    /**
     * Every question saved here gets the single cause "计算失误" and source "homework", which is why
     * the cause-name and practice checks expect that cause. The 3 ms sleep keeps consecutive saves
     * from sharing a clock value, and the order-sensitive assertions depend on that.
     */
    private fun save(stem: String, subject: String = "s_math", kps: List<String> = emptyList(), tags: List<String> = emptyList()) =
        repo.saveQuestion(stem, subject, kps, tags, listOf("计算失误"), "homework", null, "", "", "", emptyList(), false)
            .also { Thread.sleep(3) }

    /**
     * Keeps only ids, capped at 20 rows, which is more than any test saves.
     */
    private fun ids(sort: SortMode, filter: QFilter = QFilter()) = repo.listQuestions(filter, sort, 20).map { it.id }

    @Test fun keywordAndSubjectFilterReadJoinedColumns() {
        val a = save("求抛物线的顶点坐标", kps = listOf("二次函数最值", "配方法"), tags = listOf("期中"))
        val b = save("电路中的欧姆定律", subject = "s_physics")
        save("三角形全等的判定")
        // Only a gets an answer, so hasAnswer is true for it and false for the physics question.
        repo.saveAnswer(a.id, "ai", "(1,2)", "[]", "[]", "[]", "high")

        // The keyword matches only a's stem, so single() fails if the filter lets other rows
        // through.
        val row = repo.listQuestions(QFilter(keyword = "顶点"), limit = 20).single()
        assertEquals(a.id, row.id)
        assertEquals(listOf("二次函数最值", "配方法"), row.kpNames.sorted())
        assertEquals(listOf("期中"), row.tagNames)
        assertEquals(listOf("计算失误"), row.causeNames)
        // A count of 1 and a positive dueAt come from saving alone, with no grading.
        assertEquals(1, row.wrongCount)
        assertEquals(repo.question(a.id)!!.dueAt, row.dueAt)
        assertTrue(row.dueAt > 0 && row.hasAnswer)
        // "配方" appears only in a knowledge point name, so this shows the keyword also searches
        // joined knowledge point names.
        assertEquals(listOf(a.id), ids(SortMode.RECENT, QFilter(keyword = "配方")))
        assertEquals(1, repo.countQuestions(QFilter(keyword = "顶点")))

        val physics = repo.listQuestions(QFilter(subjectId = "s_physics"), limit = 20)
        assertEquals(listOf(b.id), physics.map { it.id })
        assertFalse(physics.single().hasAnswer)
        // Two of the three saves used the default math subject.
        assertEquals(2, repo.countQuestions(QFilter(subjectId = "s_math")))
    }

    @Test fun eachSortModeOrdersByItsColumn() {
        // The saves happen in order q1, q2, q3, so RECENT lists them newest first and DUE_SOON
        // lists them in creation order.
        val q1 = save("第一题"); val q2 = save("第二题"); val q3 = save("第三题")
        assertEquals(listOf(q3.id, q2.id, q1.id), ids(SortMode.RECENT))
        assertEquals(listOf(q1.id, q2.id, q3.id), ids(SortMode.DUE_SOON))
        // One wrong grading puts q2 ahead of the others, which keep the count they got on saving.
        repo.grade(q2.id, correct = false)
        assertEquals(q2.id, ids(SortMode.WRONG_COUNT).first())
        repo.markMastered(q1.id)
        assertEquals(q1.id, ids(SortMode.LOW_MASTERY).last())
        // RANDOM only guarantees the same members, so the check compares sets.
        assertEquals(setOf(q1.id, q2.id, q3.id), ids(SortMode.RANDOM).toSet())
    }

    @Test fun softDeletedOnlyInTrashUntilRestored() {
        val keep = save("保留的题目")
        val gone = save("要删除的题目")
        repo.softDelete(gone.id)

        // Once a question is soft-deleted, normal listing, counting and keyword search all leave
        // it out, and only includeDeleted returns it, with deletedAt set.
        assertEquals(listOf(keep.id), ids(SortMode.RECENT))
        assertEquals(1, repo.countQuestions())
        assertTrue(repo.listQuestions(QFilter(keyword = "删除"), limit = 20).isEmpty())
        val trash = repo.listQuestions(limit = 20, includeDeleted = true).filter { it.deletedAt != null }
        assertEquals(listOf(gone.id), trash.map { it.id })

        repo.restore(gone.id)
        // After restore, gone comes before keep again because it was saved later.
        assertEquals(listOf(gone.id, keep.id), ids(SortMode.RECENT))
        assertNull(repo.question(gone.id)!!.deletedAt)
    }

    @Test fun practicePickFiltersByMistakeCause() {
        val calc = save("计算题")
        // This question is saved with another cause so the cause filter has a row to exclude.
        repo.saveQuestion("概念题", "s_math", emptyList(), emptyList(), listOf("概念不清"), "homework", null, "", "", "", emptyList(), false)
        assertEquals(listOf(calc.id), repo.randomQuestionsForPractice("s_math", causes = listOf("计算失误"), limit = 5).map { it.id })
    }
}
