/*
 * Covers the first screens through MainActivity: onboarding on first launch, home on later
 * launches, the home summary and its link, and switching bottom tabs. AppRule is built with
 * onboarded = false, so each test starts with onboarding pending. Tests that start at home set
 * firstLaunchDone themselves before launching.
 */
package com.quadabex.study.start

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.quadabex.study.AppRule
import com.quadabex.study.app
import com.quadabex.study.launchApp
import com.quadabex.study.tap
import com.quadabex.study.waitForText
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** 启动、引导、首页、主 tab：各一条，经 MainActivity 走。 */
@RunWith(AndroidJUnit4::class)
class StartTest {
    @get:Rule val start = AppRule(onboarded = false)
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Matches a bottom-bar tab by label and Tab role. onNode needs exactly one match.
     */
    private fun tab(label: String) =
        compose.onNode(hasText(label) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab))

    @Test
    fun firstLaunchOnboardsThenLaterLaunchOpensHome() {
        launchApp().use {
            compose.waitForText("拍一下，错题就清楚了")
        }
        // With the flag set, the second launch goes straight to home and shows no 跳过 button.
        app.settings.putBool("firstLaunchDone", true)
        launchApp().use {
            compose.waitForText("今日预计复习")
            assertFalse(compose.onAllNodes(hasText("跳过")).fetchSemanticsNodes().isNotEmpty())
        }
    }

    @Test
    fun onboardingPagesThenStartStoresFlagAndOpensHome() {
        launchApp().use {
            compose.tap("下一步")
            compose.waitForText("按你的遗忘节奏复习")
            compose.tap("下一步")
            compose.waitForText("用你自己的 AI")
            compose.tap("开始使用")
            compose.waitForText("今日预计复习")
            // The flag is polled rather than read once.
            compose.waitUntil(5_000) { app.settings.getBool("firstLaunchDone", false) }
        }
    }

    @Test
    fun homeShowsDueCountStatsRecentAndNoAiHint() {
        val repo = app.repo
        repo.saveQuestion("三角形内角和是多少度", "s_math", listOf("三角形"), emptyList(), emptyList(),
            "homework", null, "", "180", "", emptyList(), false)
        app.settings.putBool("firstLaunchDone", true)
        // The expected figure comes from the repository's queue count, with 75 passed as the
        // default seconds per question.
        val due = repo.reviewQueueCount(app.settings.getDailyReviewMinutes(), app.settings.getAvgSecondsPerQuestion(75))
        launchApp().use {
            compose.waitForText("今日预计复习 $due 道题")
            compose.waitForText("本周新增 1")
            compose.waitForText("三角形内角和是多少度")
            compose.waitForText("还没接入 AI")
            // 首页在小屏上要先滚到链接处，点击才落在它身上。
            compose.waitForText("查看全部 →").performScrollTo().performClick()
            compose.waitForIdle()
            tab("题本").assertIsSelected()
        }
    }

    @Test
    fun tabsSwitchAndBackReturnsHome() {
        app.settings.putBool("firstLaunchDone", true)
        launchApp().use { scenario ->
            compose.waitForText("今日预计复习")
            for (label in listOf("题本", "复习", "设置")) {
                tab(label).performClick()
                compose.waitForIdle()
                tab(label).assertIsSelected()
            }
            // Back from the settings tab returns to home, with the 首页 tab selected.
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            compose.waitForText("今日预计复习")
            tab("首页").assertIsSelected()
        }
    }
}
