package com.quadabex.study

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import stubs.StandInKeyStore

/**
 * MainActivity 测试的公共支持。用法：
 * `@get:Rule val start = AppRule()`（装钥匙库替身，默认标记已完成引导，启动直达首页）、
 * `@get:Rule val compose = createEmptyComposeRule()`，测试里 `launchApp()` 或 `launchApp("settings")`。
 */
class AppRule(private val onboarded: Boolean = true) : TestRule {
    override fun apply(base: Statement, description: Description) = object : Statement() {
        override fun evaluate() {
            StandInKeyStore.install()
            // 设置缓存是进程级静态的；每个测试是新库，先按新库重载。
            app.settings.reload()
            if (onboarded) app.settings.putBool("firstLaunchDone", true)
            base.evaluate()
        }
    }
}

/** 打开路由 [route] 的 Intent：路由本身就是导航库为每个目的地登记的深链。 */
fun routeIntent(route: String): Intent =
    Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        .setData(Uri.parse("android-app://androidx.navigation/$route"))

/** 启动 MainActivity；给了 [route] 时直接打开该页（不经启动页）。 */
fun launchApp(route: String? = null): ActivityScenario<MainActivity> =
    if (route == null) ActivityScenario.launch(MainActivity::class.java) else ActivityScenario.launch(routeIntent(route))

/** 等到屏幕上出现含 [text] 的节点（后台 IO 也算在内），返回第一个。 */
fun ComposeTestRule.waitForText(text: String, timeoutMs: Long = 10_000): SemanticsNodeInteraction {
    waitUntil(timeoutMs) { onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }
    return onAllNodes(hasText(text, substring = true))[0]
}

/** 点屏幕上含 [text] 的第一个节点。 */
fun ComposeTestRule.tap(text: String) {
    waitForText(text).performClick()
    waitForIdle()
}

/** 屏幕上的全部文字，按树的顺序。 */
fun ComposeTestRule.screenTexts(): List<String> =
    onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
        .fetchSemanticsNodes().flatMap { n -> n.config[SemanticsProperties.Text].map { it.text } }
