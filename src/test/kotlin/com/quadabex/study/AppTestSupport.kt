package com.quadabex.study

import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedDispatcher
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.core.content.FileProvider
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.navigation.NavController
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import stubs.StandInKeyStore
import kotlin.coroutines.ContinuationInterceptor

/**
 * MainActivity 测试的公共支持。用法：
 * `@get:Rule val start = AppRule()`（装钥匙库替身，默认标记已完成引导，启动直达首页）、
 * `@get:Rule val compose = createEmptyComposeRule()`，测试里 `launchApp()` 或 `launchApp("settings")`。
 */
class AppRule(private val onboarded: Boolean = true) : TestRule {
    /**
     * Wraps the test body so that setup runs before it and the launched scenarios are closed even
     * when it throws.
     */
    override fun apply(base: Statement, description: Description) = object : Statement() {
        override fun evaluate() {
            StandInKeyStore.install()
            // Runs before anything else touches Compose, so that work queued by a previous test
            // cannot stall this one.
            drainUiDispatcher()
            // 设置缓存是进程级静态的；每个测试是新库，先按新库重载。
            app.settings.reload()
            // Written after the reload, so the flag is part of the state this test starts from and
            // the start screen skips onboarding.
            if (onboarded) app.settings.putBool("firstLaunchDone", true)
            // FileProvider 进程级缓存着上一个测试的数据目录；每个测试的目录不同，先清掉。
            (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
            // 测完关掉本测试启动的页面，免得它的动画让后面的测试等不到空闲。
            try { base.evaluate() } finally { launched.forEach { runCatching { it.close() } }; launched.clear() }
        }
    }
}

/**
 * Compose 的 AndroidUiDispatcher.Main 每个 JVM 只有一份。上个测试收尾后别的线程派给它的任务，其回调随 Robolectric
 * 清掉的主 looper 队列丢了，“已排队”标记却不再清零，此后派给它的活（快照的应用通知）都不再执行，测试等不到空闲。
 * 开测前替它跑一次那个回调：跑掉积压，标记清零。
 */
private fun drainUiDispatcher() {
    // The Main context always carries an interceptor element, so the non-null assertion holds; the
    // private field read below makes this depend on Compose's internal field name.
    val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor]!!
    (dispatcher.javaClass.getDeclaredField("dispatchCallback").apply { isAccessible = true }.get(dispatcher) as Runnable).run()
}

/**
 * Route awaiting navigation: set by launchApp, cleared by openPendingRoute before it waits.
 */
private var pendingRoute: String? = null
/**
 * Scenarios started since the rule began; openPendingRoute uses the last, and the rule closes and
 * empties the list.
 */
private val launched = mutableListOf<ActivityScenario<MainActivity>>()

/**
 * 启动 MainActivity；给了 [route] 时，等启动页照常转到首页（或引导页）后，像首页上的入口那样导航到该路由
 * （返回键回到首页）：测试里接下来的第一次 [waitForText]/[tap]/[screenTexts] 完成这一步，因为界面只随
 * 测试规则的时钟前进。导航库 2.8 不再把路由当作隐式深链，所以经应用自己的 NavController 走。
 */
fun launchApp(route: String? = null): ActivityScenario<MainActivity> {
    pendingRoute = route
    return ActivityScenario.launch(MainActivity::class.java).also { launched += it }
}

/**
 * Returns at once when no route is pending, so every helper can call it unconditionally.
 */
private fun ComposeTestRule.openPendingRoute() {
    val route = pendingRoute ?: return
    pendingRoute = null
    var nav: NavController? = null
    // The NavController is looked up again on every poll because it exists only once the NavHost
    // has composed; the poll succeeds only when the current route is home or onboard.
    waitUntil(15_000) {
        launched.last().onActivity { nav = navControllerOf(it) }
        // A null route gives false here, so polling continues until the timeout.
        nav?.currentDestination?.route.let { it == "home" || it == "onboard" }
    }
    // nav is non-null here, because waitUntil throws instead of returning when the condition never
    // held.
    runOnUiThread { nav!!.navigate(route) }
    waitForIdle()
}

/** NavHost 的返回处理（Activity 返回键分发器上的回调 → 导航器 → 其状态）握着应用的 NavController，顺着字段找到它。 */
internal fun navControllerOf(activity: ComponentActivity): NavController? {
    // The callback list is private, so it is read reflectively; each NavHost back handler is one
    // entry.
    val field = OnBackPressedDispatcher::class.java.getDeclaredField("onBackPressedCallbacks").apply { isAccessible = true }
    // Returns the first NavController reachable from any callback within five references, or null.
    return (field.get(activity.onBackPressedDispatcher) as Iterable<*>).firstNotNullOfOrNull { findNav(it, 5) }
}

/**
 * Depth-first field walk: it includes superclass fields, skips primitive and static fields, and
 * does not descend into objects whose class name starts with "java".
 */
private fun findNav(o: Any?, depth: Int): NavController? = when {
    o is NavController -> o
    o == null || depth == 0 || o.javaClass.name.startsWith("java") -> null
    else -> generateSequence<Class<*>>(o.javaClass) { it.superclass }.flatMap { it.declaredFields.asSequence() }
        .filter { !it.type.isPrimitive && !java.lang.reflect.Modifier.isStatic(it.modifiers) }
        .firstNotNullOfOrNull { f -> findNav(f.apply { isAccessible = true }.get(o), depth - 1) }
}

/** 等到屏幕上出现含 [text] 的节点（后台 IO 也算在内），返回第一个。 */
fun ComposeTestRule.waitForText(text: String, timeoutMs: Long = 10_000): SemanticsNodeInteraction {
    openPendingRoute()
    // Matches substrings, so "保存" also finds "保存中"; waitUntil throws once timeoutMs passes without
    // a match.
    waitUntil(timeoutMs) { onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }
    // Several nodes may match; the first in tree order is the one returned.
    return onAllNodes(hasText(text, substring = true))[0]
}

/** 点屏幕上含 [text] 的第一个节点。 */
fun ComposeTestRule.tap(text: String) {
    waitForText(text).performClick()
    // Lets the UI react to the click before the caller looks at the screen again.
    waitForIdle()
}

/** 屏幕上的全部文字，按树的顺序。 */
fun ComposeTestRule.screenTexts(): List<String> {
    openPendingRoute()
    // Uses the unmerged tree, so texts merged into a parent appear separately; a node holding
    // several text entries contributes all of them.
    return onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
        .fetchSemanticsNodes().flatMap { n -> n.config[SemanticsProperties.Text].map { it.text } }
}
